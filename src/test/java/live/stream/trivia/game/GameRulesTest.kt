/*
 * Drives one three-question live game on StubServer through two consumers at once: a LiveGame
 * taken straight from LiveGameRepository, and a GameViewModel loaded with the same game response.
 * An observer on the LiveGame records every lastEvent, so the closing assertion can check the
 * whole event sequence. The view model's lock, confirm, waiting and selected-choice flags are
 * checked at each phase. Each phase is reached by polling with waitFor until both sides report the
 * same event and question number. StubServer's phase times are changed for this run and restored
 * afterwards.
 */
package live.stream.trivia.game

import kotlinx.coroutines.runBlocking
import live.stream.trivia.QApp
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.data.GameState
import live.stream.trivia.data.GameState.Companion.GameEvent
import live.stream.trivia.data.QuestionEndState
import live.stream.trivia.data.QuestionResultState
import live.stream.trivia.data.QuestionStartState
import live.stream.trivia.data.repository.LiveGame
import live.stream.trivia.data.repository.LiveGameRepository
import live.stream.trivia.data.repository.ScheduledGamesRepository
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.PhaseTimes
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.game.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the live game: LiveGame's events → GameState, GameViewModel's lock/confirm/waiting flags. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {

    /**
     * StubServer.phaseTimes is shared server state that the test overwrites, so the seed timings
     * go back after every test.
     */
    @After
    fun tearDown() = StubServer.useSeedPhaseTimes()

    /**
     * The receiver is nullable, so a state that has not arrived yet gives false rather than
     * throwing. When number is null only the event is compared, so at(QUESTION_STARTED) matches
     * any question, while at(QUESTION_STARTED, 2) needs the second one.
     */
    private fun GameState?.at(event: GameEvent, number: Int? = null) =
            this?.lastEvent == event && (number == null || currentQuestionNumber == number)

    @Test
    fun eventsBecomeGameStatesAndViewModelFlagsLastOneQuestion() {
        // The host is started and the server reset before the phase times are set, so this run's
        // timings are not wiped by the reset.
        TestHost.start()
        StubServer.reset()
        StubServer.phaseTimes = PhaseTimes(300, 1500, 400, 800, 300, -1)
        TestHost.signIn("alice")
        val gameId = StubServer.liveGameId
        val qs = StubServer.questions(gameId)
        StubServer.startGame(gameId, waitForFeeds = 2)
        // The game list comes through the real API for the signed-in user, so the repository and
        // the view model get the same GameResponse the server reports.
        val games = runBlocking { QApp.apiService.getGames(UserSession.userId!!).await().body()!!.games!! }
        val response = games.first { it.id.toString() == gameId }
        val repository = LiveGameRepository()
        // Some inactive game from the same list, kept for the last check that a game which is not
        // live produces no state.
        val notLive = repository.getLiveGame(games.first { !it.active })
        val live = repository.getLiveGame(response)
        val events = mutableListOf<GameEvent?>()
        // Every event is appended in arrival order, so the comparison at the end fails on a
        // missing, repeated or reordered event.
        live.game.observeForever { events.add(it.lastEvent) }
        val vm = GameViewModel(repository, ScheduledGamesRepository(QApp.apiService))
        vm.loadGame(response)
        // Empty observers keep the view model's LiveData active without a lifecycle owner, so
        // their values update while the test polls them.
        vm.gameLiveData.observeForever { }
        vm.choiceSubmissionLiveData.observeForever { }

        assertTrue("STATUS", waitFor(400) { live.game.value != null })
        live.game.value!!.let {
            assertEquals(GameEvent.STATUS, it.lastEvent)
            assertTrue(it.isUserActive && it.isHeartEligible)
            // The game has three questions, which matches the three start, end and result triples
            // expected at the end.
            assertEquals(3, it.totalQuestionsCount)
            assertNull(it.currentQuestion)
        }

        // question 1: the LiveGame answers right; the view model's answer is refused and keeps its choice
        assertTrue("Q1", waitFor(400) { live.game.value.at(GameEvent.QUESTION_STARTED) && vm.gameLiveData.value.at(GameEvent.QUESTION_STARTED) })
        assertTrue(live.viewerCount.value!! > 0)
        val q1 = live.game.value!!.currentQuestion as QuestionStartState
        assertEquals(qs[0].text, q1.questionText)
        assertEquals(qs[0].choices.map { it.text }, q1.choices.map { it.choiceText })
        // The right choice is the one whose UUID, as a string, equals the id of the server's
        // correct choice for question 1, and wrong is any other choice.
        val right = q1.choices.first { it.id.toString() == qs[0].choices.first { c -> c.correct }.id }
        val wrong = q1.choices.first { it != right }
        assertFalse(vm.isWaitingForSelection())
        // The waiting flag stays false until startWaitingForQuestion is called.
        vm.startWaitingForQuestion()
        assertTrue(vm.isWaitingForSelection())
        live.submitChoice(right, false)
        assertTrue("answer", waitFor(400) { live.choiceSubmission.value?.isSuccess == true })
        assertEquals(right.id, live.choiceSubmission.value!!.data!!.response!!.choiceId)
        // The view model locks and confirms after the LiveGame has already answered, so its own
        // selection reaches a server that has this user's answer on record.
        vm.lockAnswer()
        vm.confirmChoice()
        vm.selectChoice(wrong)
        // Selecting a choice ends the wait that was started above.
        assertFalse(vm.isWaitingForSelection())
        assertTrue("refusal", waitFor(400) { vm.choiceSubmissionLiveData.value?.isError == true })
        vm.choiceSubmissionLiveData.value!!.let {
            assertEquals("ALREADY_ANSWERED", it.errorCode)
            assertEquals(wrong, it.data!!.choice)
        }
        // The refused choice never becomes the selected one, and the lock and confirmation stay
        // set until the question ends.
        assertNull(vm.selectedChoiceLiveData.value)
        assertTrue(vm.isAnswerLocked() && vm.isChoiceConfirmed())

        // the end resets the lock and confirmation and shows the choice the server recorded
        assertTrue("Q1 end", waitFor(400) { live.game.value.at(GameEvent.QUESTION_ENDED) && vm.gameLiveData.value.at(GameEvent.QUESTION_ENDED) })
        // The end state carries the id the server recorded, which is the right choice from the
        // LiveGame, not the refused wrong one.
        assertEquals(right.id, (live.game.value!!.currentQuestion as QuestionEndState).serverReceivedSelection)
        assertFalse(vm.isAnswerLocked() || vm.isChoiceConfirmed())
        assertEquals(right.id, vm.selectedChoiceLiveData.value!!.id)

        assertTrue("Q1 result", waitFor(400) { live.game.value.at(GameEvent.QUESTION_RESULT) && vm.gameLiveData.value.at(GameEvent.QUESTION_RESULT) })
        (live.game.value!!.currentQuestion as QuestionResultState).let { r ->
            assertFalse(r.userWasEliminatedOnQuestion)
            // Sorting puts the correct choice first, so this checks that exactly one of the three
            // choices is correct.
            assertEquals(listOf(true, false, false), r.choices.sortedByDescending { it.isCorrect }.map { it.isCorrect })
            // Only the LiveGame's answer was accepted, so both counts on the correct choice are 1.
            assertEquals(1, r.choices.first { it.isCorrect }.responseCount)
            assertEquals(1, r.choices.first { it.isCorrect }.totalResponseCount)
        }
        // a locked answer keeps the wait through the next start
        vm.startWaitingForQuestion()
        vm.lockAnswer()
        // The lock taken before question 2 opens keeps the view model waiting once the question
        // starts.
        assertTrue("Q2", waitFor(400) { vm.gameLiveData.value.at(GameEvent.QUESTION_STARTED, 2) })
        assertTrue(vm.isWaitingForSelection())

        // no answer to question 2: eliminated there, with a heart and the subscription offered
        assertTrue("Q2 result", waitFor(400) { live.game.value.at(GameEvent.QUESTION_RESULT, 2) })
        // Nothing was sent for question 2, so the user is no longer active. The result offers both
        // a heart and the subscription, and it holds no recorded selection.
        live.game.value!!.let {
            val r = it.currentQuestion as QuestionResultState
            assertFalse(it.isUserActive)
            assertTrue(r.userWasEliminatedOnQuestion && r.canRedeemHeart == true && r.canUseSubscription == true)
            assertNull(r.serverReceivedSelection)
        }
        assertTrue("Q3", waitFor(400) { live.game.value.at(GameEvent.QUESTION_STARTED, 3) && vm.gameLiveData.value.at(GameEvent.QUESTION_STARTED, 3) })
        // The wait carried through question 2 does not reach question 3.
        assertFalse(vm.isWaitingForSelection())
        val late = live.game.value!!.currentQuestion!!.choices[0]
        // The eliminated user can still call submitChoice, and the refusal arrives as an error
        // that carries the choice that was sent.
        live.submitChoice(late, false)
        assertTrue("refusal", waitFor(400) { live.choiceSubmission.value?.isError == true })
        assertEquals("USER_ELIMINATED", live.choiceSubmission.value!!.errorCode)
        assertEquals(late, live.choiceSubmission.value!!.data!!.choice)

        assertTrue("winners", waitFor(400) { live.game.value.at(GameEvent.GAME_WINNERS) })
        live.game.value!!.let {
            // No one answered every question, so the count is 0. currentQuestion is cleared, but
            // the question number stays at the last one, 3.
            assertEquals(0, it.winners!!.count)
            assertNull(it.currentQuestion)
            assertEquals(3, it.currentQuestionNumber)
        }
        assertTrue("end", waitFor(400) { live.game.value.at(GameEvent.GAME_ENDED) })
        // Twelve events in all: one STATUS, three start/end/result triples, then winners and the
        // end.
        assertEquals(listOf(GameEvent.STATUS) + List(3) { listOf(GameEvent.QUESTION_STARTED, GameEvent.QUESTION_ENDED, GameEvent.QUESTION_RESULT) }.flatten() +
                listOf(GameEvent.GAME_WINNERS, GameEvent.GAME_ENDED), events)
        // a game that is not live gives no state
        assertNull(notLive.game.value)
        // Both LiveGames are destroyed, the one that never went live included.
        listOf(live, notLive).forEach(LiveGame::destroy)
    }
}
