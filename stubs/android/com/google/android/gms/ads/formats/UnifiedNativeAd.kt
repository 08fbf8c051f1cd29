// Stand-in for Google Mobile Ads' UnifiedNativeAd (play-services-ads 17, not served by any
// registry here): a plain ad with no assets, and the listener AdLoader hands it to.
package com.google.android.gms.ads.formats

open class UnifiedNativeAd {

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
