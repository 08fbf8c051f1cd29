/*
 * Empty-schedule card with no state; its id is only the type's ordinal, so every instance has the
 * same id.
 */
package live.stream.trivia.ui.home.adapter

class NoGamesItem() : CardItem {
    override val type = CardType.NO_GAMES
    override val itemId: Long
        get() = type.ordinal.toLong()
}
