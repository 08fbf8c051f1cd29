/*
 * Common shape of an answer choice: its id, question id and text.
 */
package live.stream.trivia.data

import java.util.UUID

interface ChoiceState {
    val id: UUID
    val questionId: UUID
    val choiceText: String
}
