package live.stream.trivia.data

import java.util.UUID

/**
 * One choice of a finished question as the server reports it: whether it was correct and how many
 * players picked it.
 */
data class ChoiceResult(
    val id: UUID,
    val questionId: UUID,
    val choice: String,
    val correct: Boolean,
    val responses: Int
)

/**
 * The server's answer to a submitted choice: the choice it recorded for the user.
 */
data class SubmitAnswerResponse(
    val success: Boolean,
    val choiceId: UUID?
)
