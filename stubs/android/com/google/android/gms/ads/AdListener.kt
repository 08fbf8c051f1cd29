// Stand-in for Google Mobile Ads' AdListener (play-services-ads 17, not served by any registry
// here): the failure callback AdLoader makes.
package com.google.android.gms.ads

open class AdListener {
    /** [errorCode] is one of AdRequest's ERROR_CODE_ values. */
    open fun onAdFailedToLoad(errorCode: Int) {}
}
