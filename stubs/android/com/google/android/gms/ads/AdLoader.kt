// Stand-in for Google Mobile Ads' AdLoader (play-services-ads 17, not served by any registry
// here), a plain ad service: loadAd answers, on the main thread, a non-blank ad unit id with a
// UnifiedNativeAd and a blank one with AdListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(
        private val adUnitId: String,
        private val onUnifiedNativeAdLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
        private val adListener: AdListener?
) {

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank()) {
                adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST)
            } else {
                onUnifiedNativeAdLoaded?.onUnifiedNativeAdLoaded(UnifiedNativeAd())
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onUnifiedNativeAdLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder {
            onUnifiedNativeAdLoaded = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(adUnitId, onUnifiedNativeAdLoaded, adListener)
    }
}
