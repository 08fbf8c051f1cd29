/*
 * Exposes the repository's scheduled games and asks the repository to reload them about every 20
 * seconds on the main thread, from construction until the view model is cleared.
 */
package live.stream.trivia.ui.game

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Resource
import live.stream.trivia.data.repository.ScheduledGamesRepository

class ScheduledGamesViewModel(private val scheduledGamesRepository: ScheduledGamesRepository) : ViewModel() {

  val scheduledGamesLiveData: LiveData<Resource<List<GameResponse>>> =
      Transformations.map(scheduledGamesRepository.getScheduledGames()) { it }
  private var pollJob: Job? = null

  init {
    pollScheduledGames()
  }

  private fun pollScheduledGames() {
    // Cancelling first keeps a single polling loop alive.
    pollJob?.cancel()
    pollJob = GlobalScope.launch(Dispatchers.Main) {
      scheduledGamesRepository.loadScheduledGames()
      delay(20_000)
      // Each pass launches a new job that replaces pollJob, so onCleared always cancels the
      // current one.
      pollScheduledGames()
    }
  }

  override fun onCleared() {
    super.onCleared()
    pollJob?.cancel()
  }
}
