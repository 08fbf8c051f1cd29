/*
 * Represents a scored answer choice, with its own response count and the question's total response
 * count.
 */
package live.stream.trivia.data

import java.util.UUID

data class ChoiceResultState(
    override val id: UUID,
    override val questionId: UUID,
    override val choiceText: String,
    val isCorrect: Boolean,
    val responseCount: Int,
    val totalResponseCount: Int
) : ChoiceState {
    /**
     * Builds from a ChoiceResult, mapping choice to choiceText; the total is passed in separately.
     */
    constructor(choice: ChoiceResult, totalResponseCount: Int) : this(
        choice.id,
        choice.questionId,
        choice.choice,
        choice.correct,
        choice.responses,
        totalResponseCount
    )
}
