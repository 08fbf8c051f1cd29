package live.stream.trivia.data

/**
 * One page of the activity feed, newest first. unreadCount counts the user's unread items.
 */
data class FeedResponse(
    val items: List<FeedItem>,
    val unreadCount: Int
)

data class FeedItem(
    val id: String,
    val updated: Long,
    val grouped: Boolean,
    val activityType: String?,
    val activitySubtype: String?,
    val amount: Double?,
    val totalAmount: Double?,
    val customField: String?,
    val childCount: Int
)
