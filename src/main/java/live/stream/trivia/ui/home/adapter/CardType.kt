/*
 * Card kinds for the home feed; ordinals serve as view types.
 */
package live.stream.trivia.ui.home.adapter

enum class CardType(value: Int) {
    LOADING(0),
    GAME(1),
    NO_GAMES(2),
    AD(3)
}
