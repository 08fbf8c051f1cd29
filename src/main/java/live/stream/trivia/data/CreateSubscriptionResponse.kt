/*
 * Result of creating a subscription; subscription and canRedeemHeart may be null.
 */
package live.stream.trivia.data

data class CreateSubscriptionResponse(
    val success: Boolean,
    val subscription: Subscription?,
    val canRedeemHeart: Boolean?
)
