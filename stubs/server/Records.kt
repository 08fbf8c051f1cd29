// Records of the server stand-in (stubs/server): its phase times, and the copies of its state that
// tests read.
package live.stream.trivia.stub

import java.math.BigDecimal

/**
 * Phase times of a live-game run, in milliseconds: the lobby before the first question, how long
 * a question is open, the pause between QUESTION_ENDED and QUESTION_RESULT, the pause after a
 * result (before the next question or the winners), the pause between GAME_WINNERS and
 * GAME_ENDED, and the wait before a finished run starts again (negative: never).
 */
data class PhaseTimes(
    val lobbyMs: Long,
    val questionMs: Long,
    val resultPauseMs: Long,
    val nextQuestionMs: Long,
    val winnersMs: Long,
    val restartMs: Long
)

/** What the server holds for a user (a copy). */
data class UserSnapshot(
    val id: String,
    val username: String,
    val facebookId: String?,
    val accountKitId: String?,
    val email: String?,
    val balance: BigDecimal,
    val heartPieces: Int,
    val subscribed: Boolean,
    val banned: Boolean,
    val admin: Boolean,
    val gamesPlayed: Int,
    val receiveOptIn: Boolean,
    val devices: List<DeviceSnapshot>
)

data class DeviceSnapshot(val id: String?, val type: String?, val token: String?, val firebaseRegistrationToken: String?)

/** A top-level activity item of a user; childCount > 0 for a grouped one. */
data class ActivitySnapshot(
    val id: String,
    val updated: Long,
    val activityType: String,
    val activitySubtype: String?,
    val amount: Double?,
    val customField: String?,
    val childCount: Int
)

data class WithdrawalRecord(val username: String, val amount: BigDecimal, val email: String, val time: Long)

/** An answer the server received, accepted or not (errorCode then says why). */
data class AnswerRecord(
    val username: String,
    val choiceId: String?,
    val useHeart: Boolean,
    val accepted: Boolean,
    val errorCode: String?
)

data class ChoiceInfo(val id: String, val text: String, val correct: Boolean)

data class QuestionInfo(val id: String, val text: String, val choices: List<ChoiceInfo>)
