/*
 * Base holder for every home card, with an optional background image that can be cleared. It also
 * holds shared Glide options for fit-center and center-crop loads.
 */
package live.stream.trivia.ui.home.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import live.stream.thequk.R

abstract class BaseCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * This is null when the inflated layout has no view with this id, so callers use safe calls.
     */
    val backgroundImageView: ImageView? = itemView.findViewById(R.id.backgroundImageView)
    open fun clearImage() {
        backgroundImageView?.setImageDrawable(null)
    }

    companion object {
        /**
         * These options are created once and shared by all holders.
         */
        val fitCenterOptions: RequestOptions = RequestOptions().fitCenter()
        val centerCropOptions: RequestOptions = RequestOptions.centerCropTransform()
    }
}
