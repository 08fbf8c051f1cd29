// Stand-in for Google Mobile Ads' UnifiedNativeAdView (play-services-ads 17, not served by any
// registry here): a plain FrameLayout that holds its MediaView and the ad shown in it.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class UnifiedNativeAdView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var mediaView: MediaView? = null

    private var nativeAd: UnifiedNativeAd? = null

    fun setNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
    }
}
