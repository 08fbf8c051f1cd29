// Stand-in for Google Mobile Ads' NativeAdOptions (play-services-ads 17, not served by any
// registry here): the Builder setters the app calls and the AdChoices placement it names; the
// plain ads have no images or AdChoices icon, so the options change nothing.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {

    class Builder {
        fun setReturnUrlsForImageAssets(returnUrls: Boolean): Builder = this

        fun setAdChoicesPlacement(placement: Int): Builder = this

        fun build(): NativeAdOptions = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_BOTTOM_RIGHT = 2
    }
}
