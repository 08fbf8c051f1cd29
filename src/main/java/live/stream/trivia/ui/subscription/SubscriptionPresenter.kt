/*
 * Sends a Purchase and the host to SubscriptionBilling.createSubscription and reports the outcome
 * to the view. Success asks the view to close, and failure hands back the same Purchase so it can
 * be retried.
 */
package live.stream.trivia.ui.subscription

import android.util.Log
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.billing.SubscriptionBilling.SubscriptionCallback
import live.stream.trivia.data.CreateSubscriptionResponse
import org.solovyev.android.checkout.Purchase

class SubscriptionPresenter(
    private val subscriptionView: SubscriptionView,
    private val host: String?
) : SubscriptionCallback() {

    fun verifyPurchase(purchase: Purchase) {
        SubscriptionBilling.createSubscription(purchase, host, this)
    }

    override fun onSuccess(response: CreateSubscriptionResponse) {
        // The response is only logged; nothing else reads it.
        Log.d("SubscriptionPresenter", response.toString())

        subscriptionView.onDismissRequested()
    }

    override fun onFailure(purchase: Purchase) {
        subscriptionView.onPurchaseError(purchase)
    }
}
