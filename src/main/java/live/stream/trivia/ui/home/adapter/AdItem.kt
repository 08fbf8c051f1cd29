/*
 * Wraps a loaded native ad as a card item whose id adds the ad type's ordinal to the hash of a
 * caller-given string.
 */
package live.stream.trivia.ui.home.adapter

import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdItem(private val ad: UnifiedNativeAd, private val stableId: String) : CardItem {
    fun getAd() = ad
    override val type = CardType.AD
    override val itemId: Long
        get() = type.ordinal.toLong() + stableId.hashCode()
}
