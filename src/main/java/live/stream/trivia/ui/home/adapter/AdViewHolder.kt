/*
 * Builds and binds the view holder for native ad cards in the home list. The factory inflates the
 * ad card layout at a caller-given width and hooks a listener into its media view before any ad is
 * bound. Later, bind hands the ad to the ad view.
 */
package live.stream.trivia.ui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import live.stream.thequk.R
import live.stream.trivia.ui.home.HomeActivity

class AdViewHolder private constructor(itemView: View) : BaseCardViewHolder(itemView) {
    fun bind(ad: UnifiedNativeAd) {
        // The media view is registered on the ad view before setNativeAd, so the ad's media
        // content is drawn into that view.
        itemView.findViewById<UnifiedNativeAdView>(R.id.unifiedAdView).apply { mediaView = itemView.findViewById(R.id.mediaView) }.setNativeAd(ad)
    }

    companion object Factory {
        fun create(context: HomeActivity, parent: ViewGroup, width: Int): AdViewHolder {
            val layout = LayoutInflater.from(context).inflate(R.layout.item_ad_card, parent, false)
            layout.layoutParams.width = width
            // Attached at creation, before any ad is bound, so that every ImageView the MediaView
            // adds later gets the crop settings below.
            layout.findViewById<MediaView>(R.id.mediaView).setOnHierarchyChangeListener(ScaleImageListener())
            return AdViewHolder(layout)
        }

        /**
         * Each ImageView added to the media view is set to center-crop with adjusted bounds; other
         * child views are left as they are.
         */
        private class ScaleImageListener : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                //keep the aspect ratio
                (child as? ImageView)?.apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                //no-op
            }
        }
    }
}
