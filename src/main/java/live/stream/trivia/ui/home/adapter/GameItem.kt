/*
 * Card item for a single game; its id adds the game type's ordinal to the game's hash code.
 */
package live.stream.trivia.ui.home.adapter

import live.stream.trivia.data.GameResponse

class GameItem(val game: GameResponse) : CardItem {
    override val type = CardType.GAME
    override val itemId: Long
        get() = type.ordinal + game.hashCode().toLong()
}
