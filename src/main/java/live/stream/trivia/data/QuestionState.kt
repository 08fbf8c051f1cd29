/*
 * Read-only shape of one question with its category, choices and optional number.
 */
package live.stream.trivia.data

import java.util.UUID

interface QuestionState {
    val id: UUID
    val categoryId: UUID
    val choices: List<ChoiceState>
    val questionText: String
    val questionNumber: Int?
}
