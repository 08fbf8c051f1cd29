package live.stream.trivia.data

import org.joda.time.DateTime

/**
 * Pairs a game response with a separate date of type DateTime.
 */
data class DateWrappedGame(
    val date: DateTime,
    val game: GameResponse
)
