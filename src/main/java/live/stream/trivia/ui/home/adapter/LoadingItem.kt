/*
 * Placeholder card whose id adds the loading type's ordinal to the hash of a caller-given string.
 */
package live.stream.trivia.ui.home.adapter

class LoadingItem(private val stableId: String) : CardItem {
    override val type = CardType.LOADING
    override val itemId: Long
        get() = type.ordinal.toLong() + stableId.hashCode()
}
