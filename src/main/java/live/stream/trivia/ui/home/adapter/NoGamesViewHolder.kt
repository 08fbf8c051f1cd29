/*
 * View holder for the card shown when no games are scheduled. The factory inflates the layout at a
 * given width, and bindLogo then fills the background with the accent color and loads the day logo
 * into the badge view. clearImage clears both images.
 */
package live.stream.trivia.ui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import live.stream.thequk.R
import live.stream.trivia.ui.home.HomeActivity

class NoGamesViewHolder private constructor(
    private val activity: HomeActivity,
    itemView: View,
) : BaseCardViewHolder(itemView) {
    /**
     * The badge view is looked up once here instead of on every bind.
     */
    private val networkBadge = itemView.findViewById<ImageView>(R.id.networkBadge)

    fun bindLogo() {
        // A color resource is set as the image, which fills the background with the accent color.
        backgroundImageView?.setImageResource(R.color.colorAccent)
        Glide.with(activity)
            .load(activity.resources.getString(R.string.show_logo_day_img))
            .apply(fitCenterOptions)
            .into(networkBadge)
    }

    /**
     * The badge logo is cleared together with the background image.
     */
    override fun clearImage() {
        super.clearImage()
        networkBadge.setImageDrawable(null)
    }

    companion object Factory {
        fun create(context: HomeActivity, parent: ViewGroup, width: Int): NoGamesViewHolder {
            val layout = LayoutInflater.from(context).inflate(
                R.layout.item_no_games,
                parent,
                false
            )
            layout.layoutParams.width = width

            return NoGamesViewHolder(context, layout)
        }
    }
}
