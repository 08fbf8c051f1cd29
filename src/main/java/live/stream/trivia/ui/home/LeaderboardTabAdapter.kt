/*
 * Builds the tab strip for RecyclerTabLayout, with one icon tab for each page of the pager's
 * SeasonPagerAdapter. The item count follows the pager's page count. Each icon is loaded from its
 * page's URL with Glide and marked selected when it matches the current indicator position.
 * Tapping a tab moves the pager to that page.
 */
package live.stream.trivia.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nshmura.recyclertablayout.RecyclerTabLayout
import live.stream.thequk.R

class LeaderboardTabAdapter(
        viewPager: ViewPager
) : RecyclerTabLayout.Adapter<RecyclerView.ViewHolder>(viewPager) {
    /**
     * The pager must already have a SeasonPagerAdapter set before this is built, or the cast
     * throws.
     */
    private val pagerAdapter = mViewPager.adapter as SeasonPagerAdapter

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType is ignored because every tab uses the same custom_tab layout.
        return createTabView(parent, viewType)
    }

    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
    ) {
        // Only TabViewHolder instances are created in createTabView, so the cast matches every
        // holder this adapter binds.
        bindTabView(holder as TabViewHolder, position)
    }

    fun createTabView(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.custom_tab, parent, false)
        return TabViewHolder(view)
    }

    fun bindTabView(holder: TabViewHolder, position: Int) {
        val url = pagerAdapter.getIconUrl(position)
        // The placeholder and the error image are both the general category icon, so a tab shows
        // it while loading or when its URL fails. dontAnimate skips the fade-in.
        val options = RequestOptions().dontAnimate()
                .placeholder(R.drawable.cat_ic_gen)
                .error(R.drawable.cat_ic_gen)
        Glide.with(holder.imageView.context)
                .load(url)
                .apply(options)
                .into(holder.imageView)
        // isSelected lets a state-based drawable highlight the tab at the pager's current
        // indicator position.
        holder.imageView.isSelected = position == currentIndicatorPosition
    }

    override fun getItemCount() = pagerAdapter.count

    inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image)

        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so the tap targets the tab's current
                // position, even after the list has changed since binding.
                viewPager.currentItem = adapterPosition
            }
        }
    }
}
