/*
 * Callbacks through which the presenter reports how purchase verification ended.
 */
package live.stream.trivia.ui.subscription

import org.solovyev.android.checkout.Purchase

interface SubscriptionView {
    fun onDismissRequested()

    fun onPurchaseError(purchase: Purchase)
}
