/*
 * Holds the scheduled games as one shared LiveData resource, which is loaded from the API when the
 * repository is built and again on request. Each load marks the resource loading, fetches on the
 * main dispatcher and ends in success or error. A game can also be filtered out locally.
 */
package live.stream.trivia.data.repository

import androidx.lifecycle.MutableLiveData
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Resource
import live.stream.trivia.session.UserSession
import live.stream.trivia.extensions.unwrapBody
import org.joda.time.Duration

class ScheduledGamesRepository(private val apiService: ApiService) {
    private val scheduledGames = MutableLiveData<Resource<List<GameResponse>>>()

    init {
        loadScheduledGames()
    }

    fun getScheduledGames(): MutableLiveData<Resource<List<GameResponse>>> = scheduledGames

    fun loadScheduledGames() {
        val userId = UserSession.userId ?: return
        // Skips the load while a request is running or while the current value is not yet older
        // than ten seconds, so repeated calls in that span send one request.
        scheduledGames.value?.let { if (it.isLoading || !it.isOlderThan(REQUEST_RATE_LIMIT)) return }

        // The previous list is kept through the loading and error states, so observers can keep
        // showing it.
        val cachedData = scheduledGames.value?.data
        scheduledGames.value = Resource.loading(cachedData)

        GlobalScope.launch(Dispatchers.Main) {
            try {
                val games = apiService.getGames(userId).await().unwrapBody()?.games
                scheduledGames.value = Resource.success(games)
            } catch (e: Exception) {
                scheduledGames.value = Resource.error(e, cachedData)
            }
        }
    }

    /**
     * Removes an item from the list returned by getScheduledGames until the next refresh.
     */
    fun removeUntilNextRefresh(gameId: UUID) {
        // Does nothing before any data has arrived; the filtered list stands until the next load
        // replaces it.
        scheduledGames.value?.data?.let { items ->
            scheduledGames.value = Resource.success(items.filterNot { it.id == gameId })
        }
    }

    companion object {
        private val REQUEST_RATE_LIMIT: Duration = Duration.standardSeconds(10L)
    }
}
