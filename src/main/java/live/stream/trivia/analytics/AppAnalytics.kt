/*
 * Each event function builds a one-line message from its arguments and passes it to log, so
 * calling any of them only writes an info line under the AppAnalytics tag; nothing is sent, stored
 * or returned.
 */
package live.stream.trivia.analytics

import android.util.Log
import live.stream.trivia.data.ChoiceState
import live.stream.trivia.data.GameState
import live.stream.trivia.session.UserSession
import java.math.BigDecimal
import java.util.UUID

/**
 * The app's analytics events. Each one is written to the log; no analytics service is attached.
 */
object AppAnalytics {

    private const val logTag = "AppAnalytics"

    private fun log(event: String) {
        Log.i(logTag, event)
    }

    /**
     * Reads the user id from UserSession when called, so before a user is saved the message shows
     * null.
     */
    fun identifyUser() = log("identify user: ${UserSession.userId}")

    fun trackAccountCreated(referralCode: String?) = log("account created, referral code: $referralCode")

    fun loggedOut() = log("logged out")

    fun trackBlockScreenViewed() = log("block screen viewed")

    fun homeViewed() = log("home viewed")

    fun leaderboardOpened() = log("leaderboard opened")

    fun scheduleOpened() = log("schedule opened")

    fun referralOpened() = log("referral opened")

    fun trackCashoutScreen() = log("cashout screen viewed")

    fun trackCashout(balance: BigDecimal) = log("cashout requested: $balance")

    /**
     * scheduled is printed as the raw number it is given, with no date formatting.
     */
    fun gameEntered(id: UUID, themeName: String?, scheduled: Long) =
        log("game entered: $id, theme: $themeName, scheduled: $scheduled")

    fun trackGameExited() = log("game exited")

    fun trackChoiceSelected(game: GameState, choice: ChoiceState, confirmed: Boolean) =
        log("choice selected: ${choice.id} for question ${choice.questionId}, confirmed: $confirmed")

    fun trackHeartUsed() = log("heart used")

    fun trackHeartNotUsed() = log("heart not used")
}
