/*
 * Exposes one repository feed to the UI as LiveData and forwards load, paging and mark-read
 * requests to it. The four lateinit streams are assigned only when loadFeed first obtains a feed,
 * so reading them before that call throws UninitializedPropertyAccessException.
 */
package live.stream.trivia.ui.feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import live.stream.trivia.data.FeedItem
import live.stream.trivia.data.repository.FeedAtom
import live.stream.trivia.data.repository.UserRepository
import live.stream.trivia.session.UserSession

class FeedViewModel(
    private val userRepository: UserRepository
): ViewModel() {

    /**
     * Assigned once by bindFeed, so observers must subscribe after the first loadFeed.
     */
    lateinit var items: LiveData<List<FeedItem>>

    lateinit var errorMessage: LiveData<String?>

    lateinit var isLoading: LiveData<Boolean>

    lateinit var unreadNotificationCount: LiveData<Int>

    private var feed: FeedAtom? = null
    private val subscriptions = CompositeDisposable()

    fun loadFeed(itemId: String? = null, markAsRead: Boolean = false, forceRefresh: Boolean = false){
        // The feed is fetched once. Later calls ignore itemId and only ask the existing feed
        // for new items.
        if(this.feed == null){
            this.feed = this.userRepository.getFeed(itemId)
            this.feed?.let { this.bindFeed(it) }
        }

        this.feed?.loadNew(markAsRead, forceRefresh)
    }

    fun loadMore(){
        // Does nothing until loadFeed has created the feed.
        this.feed?.loadMore()
    }

    private fun bindFeed(feed: FeedAtom){
        // Identity maps wrap the feed's streams in new LiveData that mirror its values.
        this.items = Transformations.map(feed.items) {it}
        this.errorMessage = Transformations.map(feed.errorMessage) {it}

        this.isLoading = Transformations.map(feed.isLoading) {it}
        this.unreadNotificationCount = Transformations.map(feed.unreadCount) { it }
    }

    fun markAllRead(){
        this.feed?.markAsRead()
        // Clears the session-wide flag as well as the feed's read state.
        UserSession.unreadFeed = false
    }

    override fun onCleared() {
        super.onCleared()
        this.subscriptions.clear()
    }

}
