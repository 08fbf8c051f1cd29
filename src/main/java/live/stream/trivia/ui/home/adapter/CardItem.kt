/*
 * Common shape of every home-screen card: a card type plus a long id for the list.
 */
package live.stream.trivia.ui.home.adapter

sealed interface CardItem {
    val type: CardType
    val itemId: Long
}
