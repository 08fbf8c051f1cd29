package live.stream.trivia.data.repository

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.util.Timer
import java.util.TimerTask
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.data.Resource
import live.stream.trivia.extensions.nullIfBlank

/**
 * Manages data flow for native ads.
 */
class NativeAdRepository {
    companion object {
        private const val AD_LOAD_TIMEOUT = 3000L
        private const val AD_CACHE_SIZE = 1024 * 256

        private fun getString(id: Int): String = QApp.context.getString(id)
    }

    /**
     * Declared before the ad properties, whose initializers call getAd during construction. Each
     * entry counts as one, so this holds 262144 ads, not bytes.
     */
    private val adCache = LruCache<String, MutableLiveData<Resource<UnifiedNativeAd?>>>(AD_CACHE_SIZE)

    /**
     * Ad for the schedule header.
     */
    var scheduleAd = getString(R.string.ad_schedule_header).nullIfBlank()?.let { getAd(it) }
        private set

    /**
     * Ad for the second card.
     */
    var secondCardAd = getString(R.string.ad_second_card).nullIfBlank()?.let { getAd(it) }
        private set

    /**
     * Returns a LiveData object that provides a lifecycle aware data source for the requested ad.
     *
     * If an error or timeout is encountered, the ad will resolve with Status.ERROR and null data.
     */
    fun getAd(adCode: String): MutableLiveData<Resource<UnifiedNativeAd?>> {
        // A cached entry is returned whatever its state, so a code that failed or timed out is not
        // requested again.
        adCache.get(adCode)?.let { return it } // Return cached value if present here

        val liveUnifiedAd = MutableLiveData<Resource<UnifiedNativeAd?>>().also {
            // Cached before loading starts so a second call made while loading gets the same
            // LiveData.
            adCache.put(adCode, it) // Then cache to avoid duplicate requests
        }

        AdLoader.Builder(QApp.context, adCode)
                .forUnifiedNativeAd { liveUnifiedAd.value = Resource.success(it) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // A failure reported after an ad arrived must not replace it.
                        if (liveUnifiedAd.value?.isSuccess == true) return
                        liveUnifiedAd.value = Resource.error("onAdFailedToLoad received error code: $errorCode", null)
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(false)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                        .build())
                .build()
                .loadAd(AdRequest.Builder().build())

        // Ad may also resolve asynchronously through the listener or may simply never resolve
        // Manually resolve with error status if listener doesn't resolve or error within allotted time
        val timeoutTimer = Timer()
        timeoutTimer.schedule(object : TimerTask() {
            override fun run() {
                // One task a timer: ending it here lets its thread end.
                timeoutTimer.cancel()
                // Only a still-loading value is replaced. The Timer runs on its own thread, so the
                // check runs on the main thread, after an ad that arrived in time.
                Handler(Looper.getMainLooper()).post {
                    if (liveUnifiedAd.value?.isLoading == true) {
                        liveUnifiedAd.value = Resource.error("Exceeded ad timeout of ${AD_LOAD_TIMEOUT}ms", null)
                    }
                }
            }
        }, AD_LOAD_TIMEOUT)

        // Setting value directly means getAd must be called on the main thread.
        liveUnifiedAd.value = Resource.loading(null)
        return liveUnifiedAd
    }
}
