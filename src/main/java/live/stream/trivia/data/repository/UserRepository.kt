package live.stream.trivia.data.repository

import android.util.LruCache
import live.stream.trivia.api.ApiService

private const val MAX_REQUEST_RATE = 30

private const val CACHE_SIZE = 1024 * 256

private const val ACTIVITY_LIMIT = 50

class UserRepository(private val apiService: ApiService) {
    private val activityFeed = FeedAtom(apiService)
    /**
     * Each feed counts as one entry, so the limit is a feed count.
     */
    private val feedItemCache = LruCache<String, FeedAtom>(CACHE_SIZE)

    fun getFeed(userId: String? = null): FeedAtom {
        // The shared feed is never put in the per-user cache.
        if (userId == null) return activityFeed

        // If the requested feed is cached, return it, otherwise create and return a new one
        return feedItemCache.get(userId) ?: FeedAtom(apiService, userId).also {
            feedItemCache.put(userId, it)
        }
    }
}
