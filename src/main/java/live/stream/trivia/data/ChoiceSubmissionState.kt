/*
 * Pairs an answer choice with a submission response that may be null.
 */
package live.stream.trivia.data

data class ChoiceSubmissionState(
    val choice: ChoiceState,
    val response: SubmitAnswerResponse?
)
