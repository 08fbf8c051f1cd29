package live.stream.trivia.data.repository

import android.util.LruCache
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.FeedItem
import live.stream.trivia.data.FeedResponse
import org.joda.time.DateTime
import retrofit2.HttpException

/**
 * In seconds: a feed sends the same request (the same page) at most once per this many seconds,
 * unless the caller forces it, e.g. by pull to refresh.
 */
private const val MAX_REQUEST_RATE = 30

private const val CACHE_SIZE = 1024 * 256

private const val ACTIVITY_LIMIT = 50

class UserRepository(private val apiService: ApiService) {
    private val activityFeed = FeedAtom(apiService)
    /**
     * Each feed counts as one entry, so the limit is a feed count.
     */
    private val feedItemCache = LruCache<String, FeedAtom>(CACHE_SIZE)

    fun getFeed(itemId: String? = null): FeedAtom {
        // The shared feed is never put in the per-item cache.
        if (itemId == null) return activityFeed

        // If the requested feed is cached, return it, otherwise create and return a new one
        return feedItemCache.get(itemId) ?: FeedAtom(apiService, itemId).also {
            feedItemCache.put(itemId, it)
        }
    }
}

/**
 * One activity feed: the user's whole feed when id is null (GET users/activity, paged by
 * ACTIVITY_LIMIT), or the children of the grouped item with that id (GET
 * users/activity/{id}/children, one page). Items are newest first, one per id. One request runs at
 * a time, and the same request is not sent again within MAX_REQUEST_RATE seconds unless forced.
 * Call it on the main thread.
 */
class FeedAtom(private val apiService: ApiService, private val id: String? = null) {
    private val itemsData = MutableLiveData<List<FeedItem>>()
    private val errorMessageData = MutableLiveData<String?>()
    private val isLoadingData = MutableLiveData<Boolean>()
    private val unreadCountData = MutableLiveData<Int>()

    val items: LiveData<List<FeedItem>> get() = itemsData
    val errorMessage: LiveData<String?> get() = errorMessageData
    val isLoading: LiveData<Boolean> get() = isLoadingData
    /**
     * The server's count from the whole feed's newest page, until markAsRead clears it.
     */
    val unreadCount: LiveData<Int> get() = unreadCountData

    /**
     * When each page (keyed by its `before`, null for the newest) was last requested.
     */
    private val requested = HashMap<Long?, DateTime>()

    /**
     * Fetches the newest page and merges it over the items held. markAsRead clears the unread
     * count now and in this page's answer; force skips the MAX_REQUEST_RATE wait.
     */
    fun loadNew(markAsRead: Boolean = false, force: Boolean = false) {
        if (markAsRead) markAsRead()
        load(null, force) { response ->
            val old = itemsData.value.orEmpty()
            // A full page that ends above the newest item held may leave a gap, so it replaces them.
            val gap = response.items.size >= ACTIVITY_LIMIT && old.isNotEmpty() &&
                    response.items.last().updated > old.first().updated
            itemsData.value = if (gap) response.items else (response.items + old).distinctBy { it.id }
            if (id == null) unreadCountData.value = if (markAsRead) 0 else response.unreadCount
        }
    }

    /**
     * Fetches the page older than the oldest item held and appends it. A children feed has one
     * page only.
     */
    fun loadMore() {
        if (id != null) return
        val before = itemsData.value?.lastOrNull()?.updated ?: return
        load(before, false) { response ->
            itemsData.value = (itemsData.value.orEmpty() + response.items).distinctBy { it.id }
        }
    }

    fun markAsRead() {
        unreadCountData.value = 0
    }

    private fun load(before: Long?, force: Boolean, onPage: (FeedResponse) -> Unit) {
        if (isLoadingData.value == true) return
        if (!force && requested[before]?.plusSeconds(MAX_REQUEST_RATE)?.isAfterNow == true) return
        requested[before] = DateTime.now()
        isLoadingData.value = true

        val request = if (id == null) apiService.getActivity(null, before, ACTIVITY_LIMIT)
        else apiService.getActivityChildren(id)
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    isLoadingData.value = false
                    errorMessageData.value = null
                    onPage(response)
                }, { error ->
                    isLoadingData.value = false
                    // An HTTP error carries the server's ApiError; anything else, such as an
                    // IOException, gets the default one. The items are kept.
                    val apiError = (error as? HttpException)?.response()?.errorBody()
                            ?.let { ApiService.ApiClient.parseError(it) } ?: ApiError()
                    errorMessageData.value = apiError.errorMessage
                })
    }
}
