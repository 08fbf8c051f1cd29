package live.stream.trivia.data

import java.util.UUID

/**
 * The live game as the last event of its feed left it. currentQuestion is a QuestionStartState,
 * QuestionEndState or QuestionResultState after the matching event, and null after the others.
 */
data class GameState(
    val lastEvent: GameEvent?,
    val isUserActive: Boolean,
    val isHeartEligible: Boolean,
    val currentQuestion: QuestionState?,
    val totalQuestionsCount: Int?,
    val currentQuestionNumber: Int?,
    val winners: GameWinnersState?
) {
    companion object {
        enum class GameEvent { STATUS, QUESTION_STARTED, QUESTION_ENDED, QUESTION_RESULT, GAME_WINNERS, GAME_ENDED }
    }
}

/**
 * A question while it is open for answers.
 */
data class QuestionStartState(
    override val id: UUID,
    override val categoryId: UUID,
    override val choices: List<ChoiceState>,
    override val questionText: String,
    override val questionNumber: Int?
) : QuestionState

/**
 * A closed question with the choice the server recorded for the user, if any.
 */
data class QuestionEndState(
    override val id: UUID,
    override val categoryId: UUID,
    override val choices: List<ChoiceState>,
    override val questionText: String,
    override val questionNumber: Int?,
    val serverReceivedSelection: UUID?
) : QuestionState

/**
 * A question with its correct choice and response counts, and what it meant for the user.
 */
data class QuestionResultState(
    override val id: UUID,
    override val categoryId: UUID,
    override val choices: List<ChoiceResultState>,
    override val questionText: String,
    override val questionNumber: Int?,
    val serverReceivedSelection: UUID?,
    val userWasEliminatedOnQuestion: Boolean,
    val canRedeemHeart: Boolean?,
    val canUseSubscription: Boolean?
) : QuestionState

/**
 * The winners of a game: count is the number of winners, profiles those sent to show.
 */
data class GameWinnersState(
    val count: Int,
    val profiles: List<GameWinnerState>
)

data class GameWinnerState(
    val username: String,
    val pic: String?
)
