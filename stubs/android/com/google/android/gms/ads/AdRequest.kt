// Stand-in for Google Mobile Ads' AdRequest (play-services-ads 17, not served by any registry
// here): the Builder and the error code AdLoader reports.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}
