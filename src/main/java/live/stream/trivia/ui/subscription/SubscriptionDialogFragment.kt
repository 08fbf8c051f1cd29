/*
 * A fragment with no view that runs a subscription purchase. It opens a checkout UI session when
 * attached, starts purchases on request and receives their outcome as a RequestListener. A
 * successful purchase shows a blocking progress dialog and hands the Purchase to
 * SubscriptionPresenter for verification. The verification result comes back through
 * SubscriptionView: success closes the progress and notifies the activity's SubscriptionListener,
 * while failure offers a retry with the same Purchase. The checkout session is stopped on detach.
 */
package live.stream.trivia.ui.subscription

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.billing.SubscriptionBilling
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.ResponseCodes
import org.solovyev.android.checkout.UiCheckout

class SubscriptionDialogFragment : Fragment(), SubscriptionView, RequestListener<Purchase> {

    /**
     * Set only when the attaching activity implements the interface; otherwise a successful
     * verification just closes the progress dialog.
     */
    private var listener: SubscriptionListener? = null
    /**
     * Rebuilt on every attach from the current arguments; it stays null if no attach has happened
     * yet.
     */
    private var presenter: SubscriptionPresenter? = null

    /**
     * Created in onAttach, so calling purchaseSubscription or onActivityResult before the first
     * attach would throw.
     */
    private lateinit var checkout: UiCheckout
    private var progressDialog: ProgressDialog? = null

    interface SubscriptionListener {
        fun showRecoveryDialog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept across a rotation, so a verification that ends after it reaches the new host.
        retainInstance = true

        if (context is SubscriptionListener) {
            listener = context
        }

        val host = arguments?.getString(HOST, null)

        presenter = SubscriptionPresenter(this, host)

        // The checkout starts activities through this fragment, and the purchase flow reports to
        // this fragment's onSuccess and onError. start is called before createPurchaseFlow.
        checkout = Checkout.forUi(IntentSenderHost(this), this, SubscriptionBilling.billingClient)
        checkout.start()
        checkout.createPurchaseFlow(this)
    }

    override fun onDetach() {
        super.onDetach()
        // The progress dialog is tied to the activity being detached, so it is closed here along
        // with the session.
        checkout.stop()
        progressDialog?.dismiss()
        listener = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Billing results must pass through here; otherwise checkout never calls onSuccess or
        // onError for the purchase flow.
        checkout.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSuccess(result: Purchase) {
        // Not cancelable, so it stays up until verification reports back through
        // onDismissRequested or onPurchaseError.
        progressDialog = ProgressDialog(activity).also {
            it.setMessage("Completing Purchase...")
            it.setCancelable(false)
            it.show()
        }

        presenter?.verifyPurchase(result)
    }

    override fun onError(code: Int, e: Exception) {
        progressDialog?.dismiss()
        // An owned item or a cancel closes the progress without an error dialog; any other code
        // shows one.
        if (code != ResponseCodes.ITEM_ALREADY_OWNED && code != ResponseCodes.USER_CANCELED) {
            showPurchaseError()
        }
    }

    /**
     * whenReady waits until billing is connected. "subs" is the billing product type for
     * subscriptions, and no developer payload is sent.
     */
    fun purchaseSubscription(sku: String) {
        checkout.whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                requests.purchase("subs", sku, null, checkout.getPurchaseFlow())
            }
        })
    }

    /**
     * Called by the presenter when verification fails.
     */
    override fun onPurchaseError(purchase: Purchase) {
        progressDialog?.dismiss()

        showRetryDialog(purchase)
    }

    /**
     * Called by the presenter after a successful verification.
     */
    override fun onDismissRequested() {
        progressDialog?.dismiss()
        listener?.showRecoveryDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showPurchaseError() {
        AlertDialog.Builder(activity)
            .setTitle("Error")
            .setMessage("An unknown error occurred while attempting to purchase subscription.")
            .setPositiveButton("Dismiss", null)
            .show()
    }

    /**
     * Retry sends the same Purchase to verification again and does not start a new purchase.
     */
    private fun showRetryDialog(purchase: Purchase) {
        AlertDialog.Builder(activity)
            .setTitle("Error")
            .setMessage(QApp.instance.getString(R.string.subscription_submission_error_msg))
            .setPositiveButton("Retry") { _, _ ->
                presenter?.verifyPurchase(purchase)
            }
            .setNegativeButton("Dismiss", null)
            .show()
    }

    companion object {
        private const val HOST = "HOST"

        /**
         * With no arguments the presenter receives a null host.
         */
        fun newInstance(): SubscriptionDialogFragment {
            return SubscriptionDialogFragment()
        }

        fun newInstanceForHost(host: String?): SubscriptionDialogFragment {
            return SubscriptionDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(HOST, host)
                }
            }
        }
    }
}
