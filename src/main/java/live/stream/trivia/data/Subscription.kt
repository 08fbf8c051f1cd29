/*
 * Bodies for subscriptions: the payload pairs a subscription id with its token.
 */
package live.stream.trivia.data

data class SubscriptionCreatePayload(
    val subscriptionId: String,
    val token: String
)

data class Subscription(
    val active: Boolean?,
    val heartPieceValue: Int?
)

data class SuccessResponse(
    val success: Boolean
)
