package live.stream.trivia.data.repository

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.stream.trivia.BuildConfig
import live.stream.trivia.QApp
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.ChoiceResult
import live.stream.trivia.data.ChoiceResultState
import live.stream.trivia.data.ChoiceState
import live.stream.trivia.data.ChoiceSubmissionState
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.GameState
import live.stream.trivia.data.GameState.Companion.GameEvent
import live.stream.trivia.data.GameWinnersState
import live.stream.trivia.data.QuestionEndState
import live.stream.trivia.data.QuestionResultState
import live.stream.trivia.data.QuestionStartState
import live.stream.trivia.data.Resource
import live.stream.trivia.extensions.unwrapBody
import live.stream.trivia.util.DeviceChecker
import live.stream.trivia.util.launchInBackground
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID

/**
 * One game joined through its event feed, read from the moment it is created until destroy().
 * Every event becomes the next game state, in order, on the main thread.
 */
class LiveGame(val gameResponse: GameResponse, feedClient: OkHttpClient) {

    val game = MutableLiveData<GameState>()
    val viewerCount = MutableLiveData<Long>()
    val choiceSubmission = MutableLiveData<Resource<ChoiceSubmissionState>>()

    private val apiService = ApiService.getApiServiceForHost(gameResponse.host)

    /**
     * A game without a host runs on the API's own server, as getApiServiceForHost falls back to it.
     */
    private val feedCall = feedClient.newCall(Request.Builder()
            .url(ApiService.buildEventFeedUrl(gameResponse.host ?: BuildConfig.API_HOST, gameResponse.id))
            .build())

    init {
        // The feed is read with blocking calls, so it runs on an IO thread.
        launchInBackground {
            withContext(Dispatchers.IO) {
                try {
                    feedCall.execute().use { response ->
                        // An unknown game or a refused user gets an error instead of a feed, and no
                        // state follows.
                        if (!response.isSuccessful) return@use
                        val source = response.body()!!.source()
                        while (true) {
                            val line = source.readUtf8Line() ?: break
                            // Each event is one "data: <json>" line; blank lines separate events.
                            if (!line.startsWith("data:")) continue
                            val event = ApiService.gson.fromJson(line.removePrefix("data:"), FeedEvent::class.java)
                            withContext(Dispatchers.Main) { onEvent(event) }
                        }
                    }
                } catch (e: Exception) {
                    // destroy() cancels the call, which ends the read here. A dropped feed ends the same
                    // way.
                }
            }
        }
    }

    private fun onEvent(event: FeedEvent) {
        event.viewerCount?.let { viewerCount.value = it }
        // VIEWER_COUNT and unknown events carry nothing else.
        val lastEvent = GameEvent.values().firstOrNull { it.name == event.type } ?: return

        // Choices carry their counts as sent; before the result every count is 0.
        val currentQuestion = event.question?.let { question ->
            val totalResponseCount = question.choices.sumOf { it.responses }
            val choices = question.choices.map { ChoiceResultState(it, totalResponseCount) }
            when (lastEvent) {
                GameEvent.QUESTION_STARTED -> QuestionStartState(question.id, question.categoryId,
                        choices, question.questionText, question.questionNumber)
                GameEvent.QUESTION_ENDED -> QuestionEndState(question.id, question.categoryId,
                        choices, question.questionText, question.questionNumber, event.serverReceivedSelection)
                GameEvent.QUESTION_RESULT -> QuestionResultState(question.id, question.categoryId,
                        choices, question.questionText, question.questionNumber, event.serverReceivedSelection,
                        event.userWasEliminatedOnQuestion == true, event.canRedeemHeart, event.canUseSubscription)
                else -> null
            }
        }

        if (lastEvent == GameEvent.QUESTION_STARTED) {
            DeviceChecker.vibrate(QApp.context)
        }

        // The question number outlives its question, so later events still tell how far the game is.
        game.value = GameState(lastEvent, event.userActive == true, event.heartEligible == true,
                currentQuestion, event.totalQuestions,
                currentQuestion?.questionNumber ?: game.value?.currentQuestionNumber, event.winners)
    }

    /**
     * confirmed is sent as useHeart: the server then takes the answer from a user it eliminated on
     * the previous question. Loading, then the result, is published on choiceSubmission.
     */
    fun submitChoice(choice: ChoiceState, confirmed: Boolean) {
        choiceSubmission.value = Resource.loading(ChoiceSubmissionState(choice, null))
        launchInBackground {
            try {
                val response = apiService.submitAnswer(gameResponse.id, choice.questionId, choice.id,
                        useHeart = confirmed).await().unwrapBody()
                choiceSubmission.postValue(Resource.success(ChoiceSubmissionState(choice, response)))
            } catch (e: Exception) {
                choiceSubmission.postValue(Resource.error(e, ChoiceSubmissionState(choice, null)))
            }
        }
    }

    /**
     * Closes the feed, which ends its reading.
     */
    fun destroy() {
        feedCall.cancel()
    }
}

/**
 * One event of the feed as the server sends it. Fields an event does not carry stay null.
 */
internal class FeedEvent(
    val type: String?,
    val viewerCount: Long?,
    val userActive: Boolean?,
    val heartEligible: Boolean?,
    val totalQuestions: Int?,
    val question: FeedQuestion?,
    val serverReceivedSelection: UUID?,
    val userWasEliminatedOnQuestion: Boolean?,
    val canRedeemHeart: Boolean?,
    val canUseSubscription: Boolean?,
    val winners: GameWinnersState?
)

internal class FeedQuestion(
    val id: UUID,
    val categoryId: UUID,
    val questionNumber: Int?,
    val questionText: String,
    val choices: List<ChoiceResult>
)
