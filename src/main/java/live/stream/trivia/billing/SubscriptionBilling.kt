package live.stream.trivia.billing

import android.annotation.SuppressLint
import android.util.Log
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.CreateSubscriptionResponse
import live.stream.trivia.data.SubscriptionCreatePayload
import live.stream.trivia.data.repository.SubscriptionRepository
import live.stream.trivia.session.UserSession
import org.c.a.a.ah
import org.c.a.a.am
import org.c.a.a.ap
import org.c.a.a.e
import org.c.a.a.g
import org.c.a.a.m
import org.c.a.a.y
import org.koin.b.b.d_2

/**
 * Be especially careful of [activity]s being copied into this singleton instance. Memory leaks!!!
 */
@SuppressLint("StaticFieldLeak")
object SubscriptionBilling : m.a_2(), org.koin.g.a_2 {

    val subscriptionRepository: SubscriptionRepository by lazy {
        i().a().a(d_2("", SubscriptionRepository::class, null, org.koin.b.c.b_2.a())) as SubscriptionRepository
    }

    val goldSku: String by lazy { QApp.context.resources.getString(R.string.gold_sku) }

    val billingClient = e(QApp.context, object : e.c_2() {
        override fun a(): String = QApp.context.getString(R.string.iab_public_key_base_64)
    })

    private val checkout: m = m.a(billingClient)

    private val disposables = b.b.b.a_2()

    /**
     * True when subscriptions are supported and the [goldSku] product is available.
     */
    var subscriptionsSupported = false

    var skuAvailable: Boolean = false

    var restorePending: Boolean = false

    fun refreshPurchases() {
        checkout.a()
        checkout.b().a(y.d_2.b().a("subs", goldSku).c()) { products ->
            val product = products.a("subs")
            skuAvailable = product.a(goldSku) != null

            // Also requires skuAvailable, so this stays false whenever goldSku is absent from the
            // product list.
            subscriptionsSupported = product.b && skuAvailable
        }

        // Runs immediately and does not wait for the product query above to finish.
        checkSubscriptionRecovery()
    }

    fun checkSubscriptionRecovery() {
        if (UserSession.isSubscribed) {
            restorePending = false
        } else {
            startConnection { requests ->
                queryPurchaseHistory(requests) { pur: am? ->
                    val purchase = pur?.a(goldSku)

                    // Also covers pur being null, which happens when the history is unavailable or
                    // the query failed.
                    if (purchase == null) {
                        restorePending = true
                    } else {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    private fun handlePurchase(purchase: ah) {
        // Purchases for other SKUs return early and leave restorePending unchanged.
        if (purchase.a != goldSku) {
            return
        }

        // Success, stop checking
        restorePending = false

        // restorePending is cleared even when this block is skipped; only a logged-in,
        // unsubscribed user sends the purchase to the backend.
        if (UserSession.isLoggedIn && !UserSession.isSubscribed) {
            // Only purchases in the PURCHASED state are sent for verification.
            if (purchase.e != ah.a_2.PURCHASED) {
                return
            }

            // Verify it on the backend
            createSubscription(
                purchase,
                null,
                object : SubscriptionCallback() {
                    override fun onSuccess(response: CreateSubscriptionResponse) {
                        // Set only after the backend accepts the recovered purchase.
                        subscriptionRepository.updateUserNeedsRecoveredSubscriptionNotice(true)
                    }

                    override fun onFailure(purchase: ah) {
                    }
                }
            )
        }
    }

    fun createSubscription(purchase: ah, promocode: String?, callback: SubscriptionCallback?) {
        // A non-null promocode selects the client from ApiService.create, falling back to
        // QApp.apiService when that returns null.
        val apiService = if (promocode != null) ApiService.create(promocode) ?: QApp.apiService else QApp.apiService
        apiService
            .createSubscription(SubscriptionCreatePayload(subscriptionId = purchase.a, token = purchase.g))
            .observeOn(b.b.a.b.a_2.a())
            .subscribeOn(b.b.j.a_2.b())
            .subscribe({ result ->
                val response = result.response()
                // A result with no response reaches neither callback.
                response?.let {
                    if (it.isSuccessful) {
                        // A successful response with a null body also reaches neither callback,
                        // and session state stays unchanged.
                        it.body()?.run {
                            // A missing subscription or active flag counts as inactive.
                            UserSession.subscriptionActive = subscription?.active ?: false
                            // Each successful call adds to the existing heart pieces; a missing
                            // value adds 0.
                            UserSession.heartPieces = UserSession.heartPieces + (subscription?.heartPieceValue ?: 0)
                            restorePending = false
                            callback?.dispatchSuccess(this)
                        }
                    } else {
                        callback?.dispatchFailure(purchase)
                    }
                }
            }) { error ->
                    Log.e("IAB", "Error while creating subscription", error)
                    callback?.dispatchFailure(purchase)
                }
            ?.let { disposables.a(it) }
    }

    /**
     * Queries [requests] for the full subscription purchase history; passes null when it is unavailable.
     */
    private fun queryPurchaseHistory(requests: g, complete: (am?) -> Unit) {
        // A failure at either step ends in complete(null), which callers treat as nothing to
        // restore.
        checkHistorySupport(requests) { canCheckHistory ->
            if (!canCheckHistory) return@checkHistorySupport complete(null)

            requests.a("subs", null, object : ap<am> {
                override fun a(result: am) {
                    complete(result)
                }

                override fun a(code: Int, e: Exception) {
                    Log.d("IAB", "Error in `getWholePurchaseHistory`", e)
                    complete(null)
                }
            })
        }
    }

    /**
     * Checks if purchase history query is supported for [requests].
     */
    private fun checkHistorySupport(requests: g, onResult: (Boolean) -> Unit) {
        requests.c("inapp", object : ap<Any> {
            override fun a(result: Any) {
                onResult(true)
            }

            override fun a(code: Int, e: Exception) {
                Log.d("IAB", "Error in `isGetPurchaseHistorySupported()`", e)
                onResult(false)
            }
        })
    }

    /**
     * Waits until the billing service is ready and passes its requests to [callback].
     */
    private fun startConnection(callback: (g) -> Unit) {
        checkout.b(object : m.a_2() {
            override fun a(requests: g) {
                callback(requests)
            }
        })
    }

    abstract class SubscriptionCallback {
        private var handled: Boolean = false

        fun dispatchSuccess(response: CreateSubscriptionResponse) {
            // Once handled is true, both dispatchers do nothing.
            if (handled) return

            onSuccess(response)
        }

        fun dispatchFailure(purchase: ah) {
            if (handled) return

            onFailure(purchase)
        }

        abstract fun onSuccess(response: CreateSubscriptionResponse)

        abstract fun onFailure(purchase: ah)
    }
}
