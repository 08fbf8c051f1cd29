package live.stream.trivia.data

import org.a.a.b_2

/**
 * Pairs a game response with a separate date of type b_2.
 */
data class DateWrappedGame(
    val date: b_2,
    val game: GameResponse
)
