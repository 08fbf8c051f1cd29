/*
 * Tracks whether the gold subscription can be sold and recovers a store purchase for a session not
 * marked as subscribed. refreshPurchases starts Checkout once, loads the "subs" inventory to set
 * skuAvailable and subscriptionsSupported asynchronously, then begins recovery. Recovery waits for
 * the billing service, checks history support, reads the whole purchase history, and either sets
 * restorePending or passes the gold purchase to handlePurchase, which posts it to the backend.
 * createSubscription updates UserSession and restorePending on the main thread and reports through
 * a SubscriptionCallback.
 */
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.Purchases
import org.solovyev.android.checkout.RequestListener

/**
 * Be especially careful of [activity]s being copied into this singleton instance. Memory leaks!!!
 */
@SuppressLint("StaticFieldLeak")
object SubscriptionBilling : Checkout.EmptyListener(), KoinComponent {

    /**
     * Resolved by Koin on first access, which happens only on handlePurchase's backend success
     * path.
     */
    val subscriptionRepository: SubscriptionRepository by inject()

    /**
     * Read from string resources on first access and then cached for the life of the process.
     */
    val goldSku: String by lazy { QApp.context.resources.getString(R.string.gold_sku) }

    /**
     * Built when this object is first touched, so QApp.context must already be set by then.
     */
    val billingClient = Billing(QApp.context, object : Billing.DefaultConfiguration() {
        override fun getPublicKey(): String = QApp.context.getString(R.string.iab_public_key_base_64)
    })

    /**
     * Application-scoped Checkout over billingClient, so it holds no activity.
     */
    private val checkout: Checkout = Checkout.forApplication(billingClient)

    private val disposables = CompositeDisposable()

    /**
     * True when subscriptions are supported and the [goldSku] product is available.
     */
    var subscriptionsSupported = false

    /**
     * Written only by the inventory callback in refreshPurchases, so it stays false until that
     * load returns.
     */
    var skuAvailable: Boolean = false

    /**
     * Set when history yields no gold purchase; cleared when the session is subscribed, a gold
     * purchase is handled, or the backend confirms a subscription.
     */
    var restorePending: Boolean = false

    /**
     * Checkout may be started only once; a host that creates the application again in one process
     * (tests) calls refreshPurchases again.
     */
    private var checkoutStarted = false

    /**
     * checkSubscriptionRecovery runs right after the inventory load is requested, not after it
     * completes, so the two proceed independently.
     */
    fun refreshPurchases() {
        if (!checkoutStarted) {
            checkout.start()
            checkoutStarted = true
        }
        // Requests SKU details for the gold SKU plus all purchases of the "subs" type; the
        // listener runs later.
        checkout.makeInventory().load(Inventory.Request.create().loadSkus("subs", goldSku).loadAllPurchases()) { products ->
            val product = products.get("subs")
            skuAvailable = product.getSku(goldSku) != null

            // Example: the product type is supported but the gold SKU is absent from the listing,
            // so skuAvailable is false and so is subscriptionsSupported.
            subscriptionsSupported = product.supported && skuAvailable
        }

        checkSubscriptionRecovery()
    }

    /**
     * Skips the store entirely for subscribed sessions; otherwise the lookup runs asynchronously
     * once billing is ready.
     */
    fun checkSubscriptionRecovery() {
        if (UserSession.isSubscribed) {
            restorePending = false
        } else {
            startConnection { requests ->
                queryPurchaseHistory(requests) { pur: Purchases? ->
                    val purchase = pur?.getPurchase(goldSku)

                    // Null covers both unavailable history and history without a gold purchase,
                    // and either case flags a pending restore.
                    if (purchase == null) {
                        restorePending = true
                    } else {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    /**
     * Other SKUs return before restorePending is touched.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.sku != goldSku) {
            return
        }

        // Success, stop checking
        restorePending = false

        // Only a logged-in, not yet subscribed session in PURCHASED state reaches the backend;
        // other states still cleared restorePending above.
        if (UserSession.isLoggedIn && !UserSession.isSubscribed) {
            if (purchase.state != Purchase.State.PURCHASED) {
                return
            }

            // Verify it on the backend
            createSubscription(
                purchase,
                null,
                object : SubscriptionCallback() {
                    // By the time this runs, createSubscription has already updated UserSession.
                    override fun onSuccess(response: CreateSubscriptionResponse) {
                        subscriptionRepository.updateUserNeedsRecoveredSubscriptionNotice(true)
                    }

                    override fun onFailure(purchase: Purchase) {
                    }
                }
            )
        }
    }

    /**
     * Sends the SKU and token to the chosen backend; results arrive on the main thread and the
     * subscription is kept in disposables.
     */
    fun createSubscription(purchase: Purchase, promocode: String?, callback: SubscriptionCallback?) {
        // A non-null promocode selects the client from ApiService.getApiServiceForHost.
        val apiService = if (promocode != null) ApiService.getApiServiceForHost(promocode) else QApp.apiService
        apiService
            .createSubscription(SubscriptionCreatePayload(subscriptionId = purchase.sku, token = purchase.token))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                val response = result.response()
                // A request that failed without a reply (no network, a timeout) is a failure too.
                if (result.isError) callback?.dispatchFailure(purchase)
                // With a reply, a 2xx with a body updates the session and a non-2xx fails; a 2xx
                // with a null body calls neither callback method.
                response?.let {
                    if (it.isSuccessful) {
                        it.body()?.run {
                            // Example: heartPieces 3 and heartPieceValue 5 give 8; a missing
                            // subscription sets isSubscribed false and adds 0.
                            UserSession.isSubscribed = subscription?.active ?: false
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
            ?.let { disposables.add(it) }
    }

    /**
     * Queries [requests] for the full subscription purchase history; passes null when it is unavailable.
     */
    private fun queryPurchaseHistory(requests: BillingRequests, complete: (Purchases?) -> Unit) {
        checkHistorySupport(requests) { canCheckHistory ->
            if (!canCheckHistory) return@checkHistorySupport complete(null)

            // Each outcome calls complete exactly once: the result on success, null on error.
            requests.getWholePurchaseHistory("subs", null, object : RequestListener<Purchases> {
                override fun onSuccess(result: Purchases) {
                    complete(result)
                }

                override fun onError(code: Int, e: Exception) {
                    Log.d("IAB", "Error in `getWholePurchaseHistory`", e)
                    complete(null)
                }
            })
        }
    }

    /**
     * Checks if purchase history query is supported for [requests].
     */
    private fun checkHistorySupport(requests: BillingRequests, onResult: (Boolean) -> Unit) {
        // Any error counts as unsupported, so recovery then receives null history and sets
        // restorePending.
        requests.isGetPurchaseHistorySupported("inapp", object : RequestListener<Any> {
            override fun onSuccess(result: Any) {
                onResult(true)
            }

            override fun onError(code: Int, e: Exception) {
                Log.d("IAB", "Error in `isGetPurchaseHistorySupported()`", e)
                onResult(false)
            }
        })
    }

    /**
     * Waits until the billing service is ready and passes its requests to [callback].
     */
    private fun startConnection(callback: (BillingRequests) -> Unit) {
        // Depends on checkout having been started, which happens only in refreshPurchases.
        checkout.whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                callback(requests)
            }
        })
    }

    /**
     * dispatchSuccess and dispatchFailure forward to the abstract hooks only while handled is
     * false; createSubscription calls only these dispatch methods.
     */
    abstract class SubscriptionCallback {
        private var handled: Boolean = false

        fun dispatchSuccess(response: CreateSubscriptionResponse) {
            if (handled) return

            onSuccess(response)
        }

        fun dispatchFailure(purchase: Purchase) {
            if (handled) return

            onFailure(purchase)
        }

        abstract fun onSuccess(response: CreateSubscriptionResponse)

        abstract fun onFailure(purchase: Purchase)
    }
}
