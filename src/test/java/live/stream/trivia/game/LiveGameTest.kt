/*
 * Runs GameActivity under Robolectric against StubServer's live game, tapping choice and dialog
 * buttons and reading what the screen and the server's answer log show. setUp resets the server
 * and sets shared phase times. Tests that need other timing change StubServer.phaseTimes before
 * the game starts, and tearDown restores the seed times and the billing flag. Helper extensions
 * find choice buttons by their UUID tag, the heart offer by its fragment tag and the eliminated
 * banner by its visibility. answer() waits for a question, taps a choice, then checks both the
 * server's record and the selected state.
 */
package live.stream.trivia.game

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.data.GameState
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.PhaseTimes
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.game.GameActivity
import live.stream.trivia.ui.game.GameViewModel
import live.stream.trivia.ui.game.RedeemHeartDialogFragment
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.subscription.CountdownDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** Jobs 9 (live game) and 10 (save a life in game): GameActivity against the server stand-in's live run. */
@RunWith(RobolectricTestRunner::class)
class LiveGameTest {

    /**
     * These are getters, so each read follows whatever game StubServer holds after the reset in
     * setUp.
     */
    private val gameId get() = StubServer.liveGameId
    private val questions get() = StubServer.questions(gameId)

    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
        StubServer.phaseTimes = PhaseTimes(3000, 3000, 300, 1500, 300, -1)
    }

    @After
    fun tearDown() {
        // skuAvailable is a global flag that one test turns on, so it is turned off again before
        // the next test.
        SubscriptionBilling.skuAvailable = false
        StubServer.useSeedPhaseTimes()
    }

    /**
     * Choice buttons are tagged with the choice's UUID, so the string id is parsed to match the
     * tag. The result is null while the button is not on screen.
     */
    private fun GameActivity.choice(id: String): Button? =
            findViewById<LinearLayout>(R.id.choicesLayout).findViewWithTag(UUID.fromString(id))

    private fun GameActivity.text(id: Int) = findViewById<TextView>(id)

    /** Waits for question [i] open for answers and taps [choiceId]; the tap is sent and shown as selected. */
    private fun GameActivity.answer(i: Int, choiceId: String, useHeart: Boolean) {
        // The question counts as open only when its text is shown and the tapped button is
        // enabled, so a tap never lands on a stale or closed question.
        assertTrue("question ${i + 1}", waitFor(400) { text(R.id.questionText).text.toString() == questions[i].text && choice(choiceId)?.isEnabled == true })
        choice(choiceId)!!.performClick()
        // The server log must hold an accepted answer for this choice with the same useHeart flag,
        // which is how a heart carried by the answer gets checked.
        assertTrue("answer ${i + 1} sent", waitFor(400) { StubServer.answers().any { it.choiceId == choiceId && it.accepted && it.useHeart == useHeart } })
        assertTrue("answer ${i + 1} shown", waitFor(400) { choice(choiceId)!!.isSelected })
    }

    /**
     * The heart offer is looked up by its class name as the fragment tag, and the result is null
     * when the dialog is not shown.
     */
    private fun GameActivity.heartOffer() =
            supportFragmentManager.findFragmentByTag(RedeemHeartDialogFragment::class.java.name) as DialogFragment?

    private fun GameActivity.banner() = findViewById<View>(R.id.eliminatedNotification).visibility == View.VISIBLE

    private fun openGame(user: String, startGame: Boolean = true): GameActivity {
        TestHost.signIn(user)
        // startGame is skipped when the caller has already started the run, as the late-join test
        // does.
        if (startGame) StubServer.startGame(gameId, waitForFeeds = 1)
        val game = runBlocking { QApp.apiService.getGames(UserSession.userId!!).await().body()!!.games!!.first { it.id.toString() == gameId } }
        // The activity is started the way the lobby starts it, with the game response as the
        // "KEY_GAME" extra, and setup() takes it to the resumed state.
        val intent = Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java).putExtra("KEY_GAME", game)
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    }

    @Test
    fun fromLobbyPlaysQuestionsHeartSubscriptionOfferWinnersAndEnd() {
        TestHost.signIn("alice")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        var intent: Intent? = null
        // With a live game on, the lobby starts GameActivity by itself, and that intent is reused
        // below to build the game screen.
        assertTrue("the lobby opening the live game", waitFor(400) { intent = shadowOf(home).nextStartedActivity; intent != null })
        assertEquals(GameActivity::class.java.name, intent!!.component!!.className)
        // a fresh run, with time to build the screen before the first question
        StubServer.phaseTimes = StubServer.phaseTimes.copy(lobbyMs = 4000)
        StubServer.startGame(gameId, waitForFeeds = 1)
        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        // The provider is scoped to the activity, so this is the same view model the screen uses.
        val model = ViewModelProvider(game).get(GameViewModel::class.java)
        var winnersState: GameState? = null
        // The winners state is kept so it can be posted again after the dialog has shown.
        model.gameLiveData.observeForever { if (it?.lastEvent == GameState.Companion.GameEvent.GAME_WINNERS) winnersState = it }

        // The loading view goes away once the first state has reached the screen.
        assertTrue("STATUS", waitFor(400) { game.findViewById<View>(R.id.loading).visibility == View.GONE })
        assertTrue(game.text(R.id.viewCount).text.trim().toString().toLong() > 0)
        // Back asks for confirmation, and the negative button keeps the game open.
        game.onBackPressed()
        val leave = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Leave the game?", leave.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(game.isFinishing)

        // a wrong answer: out, offered the heart, which the next answer carries
        game.answer(0, questions[0].choices.first { !it.correct }.id, useHeart = false)
        assertTrue("heart offer", waitFor(400) { game.heartOffer()?.view != null })
        // Tapping useHeart means the next answer goes out with useHeart set, which answer() checks
        // on the server.
        game.heartOffer()!!.requireView().findViewById<Button>(R.id.useHeart).performClick()
        game.answer(1, questions[1].choices.first { it.correct }.id, useHeart = true)
        // Alice keeps 6 pieces when she skips the heart in the late-answer test, so 2 left here
        // means the redeemed heart took 4.
        assertEquals(2, StubServer.user("alice")!!.heartPieces)

        // still in: question 3 takes an answer; a wrong one offers the subscription, whose countdown closes it
        SubscriptionBilling.skuAvailable = true
        // the subscription offer's view: when it is made and when it goes, on the app's clock
        val offer = mutableListOf<Long>()
        // The callbacks stamp the uptime clock when the countdown dialog's view is created and
        // when it is destroyed. false leaves out child fragments.
        game.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                if (f is CountdownDialogFragment) offer.add(SystemClock.uptimeMillis())
            }
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is CountdownDialogFragment) offer.add(SystemClock.uptimeMillis())
            }
        }, false)
        game.answer(2, questions[2].choices.first { !it.correct }.id, useHeart = false)
        assertTrue("subscription offer closing by itself", waitFor(400) { offer.size == 2 })
        // The offer stays up at least 4000 ms on the app's clock before its countdown closes it.
        assertTrue(offer[1] - offer[0] >= 4000)
        assertTrue("winners", waitFor(400) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.winnerText) != null })
        assertEquals(" 0 Winners! ", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.winnerText).text.toString())
        // a second winners update builds a second dialog
        model.gameLiveData.value = winnersState
        assertEquals(2, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.winnerText) != null })
        // GAME_ENDED finishes the activity on its own.
        assertTrue("GAME_ENDED closing the screen", waitFor(400) { game.isFinishing })
    }

    @Test
    fun lateAnswerTimesOutThenKeepingTheHeartLeavesTheBanner() {
        val game = openGame("alice")
        val late = questions[0].choices.first { it.correct }.id
        assertTrue("question 1", waitFor(400) { game.choice(late)?.isEnabled == true })
        // the tap comes after the server closed the question, before the screen has heard it
        while (StubServer.gamePhase(gameId) == "QUESTION_OPEN") Thread.sleep(20)
        game.choice(late)!!.performClick()
        assertTrue("timed-out dialog", waitFor(400) { ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.findViewById<TextView>(R.id.alertTitle)?.text == "Answer not received" } })
        // The one answer in the log was refused because the question had closed.
        assertEquals("QUESTION_CLOSED", StubServer.answers().single().errorCode)

        assertTrue("heart offer", waitFor(400) { game.heartOffer()?.view != null })
        // The banner stays hidden while the heart is still on offer, and it appears only once the
        // heart is skipped.
        assertFalse(game.banner())
        game.heartOffer()!!.requireView().findViewById<Button>(R.id.skipHeart).performClick()
        assertTrue(game.banner())
        assertTrue("question 2", waitFor(400) { game.text(R.id.questionText).text.toString() == questions[1].text })
        // Once eliminated, the user sees question 2 with its choices disabled.
        assertFalse(game.choice(questions[1].choices[0].id)!!.isEnabled)
        // Skipping the heart leaves alice's heart pieces at 6.
        assertEquals(6, StubServer.user("alice")!!.heartPieces)
    }

    @Test
    fun lateJoinShowsTheDialogAndTheBanner() {
        StubServer.phaseTimes = PhaseTimes(0, 20000, 300, 1500, 300, -1)
        // No feed count is passed, so the run starts without waiting for a screen to connect.
        StubServer.startGame(gameId)
        // Bob's screen opens only after question 1 is open on the server, so he joins late.
        assertTrue("question 1 open", waitFor(400) { StubServer.gamePhase(gameId) == "QUESTION_OPEN" })
        val game = openGame("bob", startGame = false)
        assertTrue("late-join dialog", waitFor(400) { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.earnPoints) != null })
        assertTrue(game.banner())
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.earnPoints).performClick()
        // Tapping earnPoints dismisses the late-join dialog.
        assertFalse(dialog.isShowing)
    }
}
