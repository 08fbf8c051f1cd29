/*
 * Exposes native ads from NativeAdRepository to the UI as LiveData: two fixed ad slots and a
 * lookup by ad code, each passed through a map that returns every value unchanged.
 */
package live.stream.trivia.ui.ads

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.google.android.gms.ads.formats.UnifiedNativeAd

import live.stream.trivia.data.Resource
import live.stream.trivia.data.repository.NativeAdRepository

class NativeAdViewModel(private val repository: NativeAdRepository) : ViewModel() {
    /**
     * Null when the repository's scheduleAd is null, so observers must check before observing.
     */
    val scheduleAdData = repository.scheduleAd?.let { Transformations.map(it) { ad -> ad } }
    val secondCardAdData = repository.secondCardAd?.let { Transformations.map(it) { ad -> ad } }

    fun getAdByCode(adCode: String): LiveData<Resource<UnifiedNativeAd?>> {
        return Transformations.map(repository.getAd(adCode)) { it }
    }
}
