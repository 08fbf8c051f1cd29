/*
 * Supplies one LeaderboardFragment page per category of a season, titled with the category name.
 * getItem looks up the user's score for that category in scores by category id and uses 0 when
 * none matches.
 */
package live.stream.trivia.ui.home

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import live.stream.trivia.data.Category
import live.stream.trivia.data.Score
import live.stream.trivia.data.Season

class SeasonPagerAdapter(
    fragmentManager: FragmentManager,
    private val season: Season,
    private val categories: List<Category>,
    private val scores:List<Score>
) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): LeaderboardFragment {
        val item:Category = categories[position]
        val score=scores.find {
            it.categoryId==item.id
        }

        val itemScore=if (score!=null) score.score else 0

        return LeaderboardFragment().newInstance(season,item,itemScore)
    }
    override fun getCount(): Int = categories.size
    override fun getPageTitle(position: Int): CharSequence? {
        val item:Category = categories[position]
        return "${item.name}"
    }
    /**
     * Returns the icon URL of the category at a page position; a position outside categories
     * throws.
     */
    fun getIconUrl(position: Int):String{
        val item:Category = categories[position]
        return item.iconImageUrl
    }
}
