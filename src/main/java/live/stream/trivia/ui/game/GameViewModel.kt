/*
 * Binds the screen to one live game at a time: loadGame obtains a LiveGame from the repository and
 * forwards its game-state, viewer-count and choice-submission streams through mediator LiveData.
 * It also derives the player's selected choice from question events. selectChoice records a local
 * pick and submits it with the current confirmation flag. lockAnswer, startWaitingForQuestion and
 * confirmChoice set flags that the game-state observer and the query methods read, and a
 * QUESTION_ENDED event clears the lock and confirmation, so they last at most one question. On
 * clearing, a game whose last event was GAME_ENDED or GAME_WINNERS is hidden from the scheduled
 * list until its next refresh, and the live game is destroyed.
 */
package live.stream.trivia.ui.game

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import live.stream.trivia.analytics.AppAnalytics
import live.stream.trivia.data.ChoiceState
import live.stream.trivia.data.ChoiceSubmissionState
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.GameState
import live.stream.trivia.data.QuestionEndState
import live.stream.trivia.data.QuestionResultState
import live.stream.trivia.data.Resource
import live.stream.trivia.data.repository.LiveGame
import live.stream.trivia.data.repository.LiveGameRepository
import live.stream.trivia.data.repository.ScheduledGamesRepository

class GameViewModel(private val liveGameRepository: LiveGameRepository,
                    private val scheduledGamesRepository: ScheduledGamesRepository) : ViewModel() {

  /**
   * Assigned on every loadGame call, even when the same game is already bound; reading it before
   * the first call throws.
   */
  lateinit var gameResponse: GameResponse

  private var liveGame: LiveGame? = null
  private var waitingForQuestionStart: Boolean = false
  private var answerLocked: Boolean = false
  private var choiceConfirmed: Boolean = false

  val gameLiveData = MediatorLiveData<GameState>()
  val viewerCountLiveData = MediatorLiveData<Long>()
  val choiceSubmissionLiveData = MediatorLiveData<Resource<ChoiceSubmissionState>>()
  val selectedChoiceLiveData = MutableLiveData<ChoiceState>()

  fun loadGame(gameResponse: GameResponse) {
    this.gameResponse = gameResponse
    // A repeated call for the same game id keeps the existing sources, so the stream is not
    // duplicated or restarted.
    if (liveGame?.gameResponse?.id == gameResponse.id) {
      return
    }

    // The old game's streams are detached before it is destroyed, so none of its later events
    // reach the mediators.
    liveGame?.let {
      gameLiveData.removeSource(it.game)
      viewerCountLiveData.removeSource(it.viewerCount)
      choiceSubmissionLiveData.removeSource(it.choiceSubmission)
      it.destroy()
    }
    val liveGame = this.liveGameRepository.getLiveGame(gameResponse)
    gameLiveData.addSource(liveGame.game) { gameState ->
      when (gameState?.lastEvent) {
        GameState.Companion.GameEvent.QUESTION_STARTED -> {
          // A new question starts with no selection shown.
          selectedChoiceLiveData.value = null
          // Stop waiting once the question starts, unless the answer is locked
          if (waitingForQuestionStart && !answerLocked) {
            waitingForQuestionStart = false
          }
        }
        GameState.Companion.GameEvent.QUESTION_ENDED -> {
          answerLocked = false
          choiceConfirmed = false
          // The nullable cast lets a missing state or question pass through as null.
          val question = gameState?.currentQuestion as QuestionEndState?
          val selectedChoice = question?.serverReceivedSelection?.let { serverReceivedSelection ->
            question.choices.firstOrNull { choice ->
              choice.id == serverReceivedSelection
            }
          }

          // Replaces the local pick with the choice the server recorded, matched by id; this is
          // null when the server received nothing or the id matches no choice.
          selectedChoiceLiveData.value = selectedChoice
        }
        GameState.Companion.GameEvent.QUESTION_RESULT -> {
          val question = gameState?.currentQuestion as QuestionResultState?
          val selectedChoice = question?.serverReceivedSelection?.let { serverReceivedSelection ->
            question.choices.firstOrNull { choice ->
              choice.id == serverReceivedSelection
            }
          }

          selectedChoiceLiveData.value = selectedChoice
        }
        else -> {
        }
      }

      // The state is forwarded after the selection update, so observers see the adjusted selection
      // together with the new state.
      gameLiveData.value = gameState
    }
    viewerCountLiveData.addSource(liveGame.viewerCount) { count ->
      viewerCountLiveData.value = count
    }
    //@todo should we report overriden choice?
    choiceSubmissionLiveData.addSource(liveGame.choiceSubmission) { choiceSubmissionResource ->
      choiceSubmissionResource?.takeIf { it.isError }?.let { errorResource ->
        if (errorResource.data?.choice?.questionId == gameLiveData.value?.currentQuestion?.id) {
          // Only a failed submission for the question now on screen clears the pick; an error for
          // an earlier question leaves it alone.
          selectedChoiceLiveData.value = null
        }
      }
      choiceSubmissionLiveData.value = choiceSubmissionResource
    }

    // Stored only after all sources are attached; the id check at the start of loadGame compares
    // against it.
    this.liveGame = liveGame
  }

  fun selectChoice(choiceState: ChoiceState) {
    gameLiveData.value?.let {
      // Analytics sees the previous game state and whether the pick counts as confirmed.
      AppAnalytics.trackChoiceSelected(it, choiceState, choiceConfirmed)
    }
    selectedChoiceLiveData.value = choiceState
    // The selection changes locally before submission; with no game loaded it still changes, but
    // nothing is sent.
    liveGame?.submitChoice(choiceState, choiceConfirmed)
  }

  fun lockAnswer() {
    answerLocked = true
  }

  fun isAnswerLocked() = answerLocked

  fun startWaitingForQuestion() {
    waitingForQuestionStart = true
  }

  /**
   * Any selection ends the wait, including one restored from server results.
   */
  fun isWaitingForSelection() = waitingForQuestionStart && selectedChoiceLiveData.value == null

  fun confirmChoice() {
    choiceConfirmed = true
  }

  /**
   * True from confirmChoice until the question ends: the next choice is sent with a heart.
   */
  fun isChoiceConfirmed() = choiceConfirmed

  override fun onCleared() {
    super.onCleared()
    liveGame?.let {
      when (it.game.value?.lastEvent) {
        GameState.Companion.GameEvent.GAME_ENDED,
        GameState.Companion.GameEvent.GAME_WINNERS -> {
          scheduledGamesRepository.removeUntilNextRefresh(it.gameResponse.id)
        }
        else -> {
        }
      }
      // Destroyed whatever the last event was.
      it.destroy()
    }
  }
}
