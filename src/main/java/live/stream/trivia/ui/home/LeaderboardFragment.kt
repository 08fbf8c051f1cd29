/*
 * Shows one category's leaderboard for a season, with a header for the signed-in user above the
 * list in a RecyclerView. Season, category and the user's score arrive through the arguments
 * bundle built by newInstance and are read in onCreate, so that bundle must be set before the
 * fragment is created. onViewCreated fills the header from UserSession and counts how many entries
 * tie the first entry's score. It then hands that count to LeaderboardAdapter as its winner count.
 */
package live.stream.trivia.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.fragment_leaderboard.*
import live.stream.thequk.R
import live.stream.trivia.data.Category
import live.stream.trivia.data.LeaderboardEntry
import live.stream.trivia.data.Season
import live.stream.trivia.session.UserSession
import live.stream.trivia.util.PriceFormatter

class LeaderboardFragment : Fragment() {

    private var leaderboard: List<LeaderboardEntry>?=null
    private lateinit var category:Category
    private lateinit var season:Season
    private var score=0

    /**
     * This instance method does not use its receiver. It returns a new fragment that carries the
     * three values under the companion keys that onCreate reads back.
     */
    fun newInstance(season:Season,category: Category,score:Int): LeaderboardFragment {
        val fragment = LeaderboardFragment()
        val bundle = Bundle()
        bundle.putParcelable(LEADERBOARD_SEASON_KEY, season)
        bundle.putParcelable(LEADERBOARD_CATEGORY_KEY, category)
        bundle.putInt(LEADERBOARD_CATEGORY_SCORE_KEY, score)

        fragment.arguments = bundle
        return fragment
    }

    companion object  {
        const val LEADERBOARD_SEASON_KEY = "LEADERBOARD_SEASON_KEY"
        const val LEADERBOARD_CATEGORY_KEY = "LEADERBOARD_CATEGORY_KEY"
        const val LEADERBOARD_CATEGORY_SCORE_KEY = "LEADERBOARD_CATEGORY_SCORE_KEY"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These !! calls throw if the fragment has no arguments bundle or the bundle lacks the
        // season or category.
        season = arguments!!.getParcelable(LEADERBOARD_SEASON_KEY)!!
        category = arguments!!.getParcelable(LEADERBOARD_CATEGORY_KEY)!!
        score = arguments!!.getInt(LEADERBOARD_CATEGORY_SCORE_KEY)
        leaderboard = category.leaderboard
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?= inflater.inflate(R.layout.fragment_leaderboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pattern: String = resources.getString(R.string.date_format)
        val simpleDateFormat = SimpleDateFormat(pattern)
        val avatarColor=ColorGenerator.MATERIAL.getColor(UserSession.username)
        val avatar=TextDrawable.builder()
            .buildRound(UserSession.username!![0].toString().toUpperCase(), avatarColor)
        val requestOptions: RequestOptions=
            RequestOptions().dontAnimate().centerCrop().placeholder(avatar).error(avatar)
        Glide.with(this).load(UserSession.profilePhotoUrl).apply(requestOptions)
            .into(myprofilePhoto)
        myrank.text=score.toString()
        myusername.text=UserSession.username
        seasonCat.text=category.name
        // The start and end values are wrapped in Date as epoch milliseconds and formatted with
        // the date_format string resource.
        seasonDate.text=
        "${simpleDateFormat.format(Date(season.startDate))}"+" - "+"${simpleDateFormat.format(
            Date(season.endDate)
        )}"
        seasonReward.text=PriceFormatter.formatFull(category.reward)
        // The formatted zero stays when the leaderboard is null or empty, or when the user's score
        // differs from the first entry's.
        var resultsString= PriceFormatter.formatFull(0)
        if (leaderboard != null){

            var topPerformers = 0

            if(leaderboard!!.isNotEmpty()){
                // The first entry's score is taken as the winning score, and this counts the ties:
                // entries scoring 50, 50, 50, 40 give 3.
                topPerformers = leaderboard!!.filter {
                    it.score == leaderboard!![0].score
                }.size
                if (score ==leaderboard!![0].score)
                    // The reward is split evenly among the ties, so a reward of 90 over 3 ties
                    // gives 30.
                    resultsString= PriceFormatter.formatFull(category.reward / topPerformers.toDouble())
            }
            // topPerformers becomes the adapter's winner count, so the first topPerformers rows
            // show the same share. On an empty list it is 0 and no row shows money.
            recyclerView.adapter =LeaderboardAdapter(leaderboard!!, category.reward, context!!,topPerformers)
            recyclerView.layoutManager=LinearLayoutManager(context)
        }



        mymoney.text=resultsString



    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
