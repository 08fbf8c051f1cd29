package live.stream.trivia.account

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.subscription.SubscriberOnlyDialogFragment
import live.stream.trivia.ui.subscription.SubscriptionDialogFragment
import live.stream.trivia.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.solovyev.android.checkout.Purchase

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @Before
    fun setUp() {
        StubServer.reset()
        TestHost.start()
        TestHost.signIn("bob")
    }

    /** Job 11: the subscriber-only offer opens SubscriptionActivity; billing here answers unpaid, so no subscribe button. */
    @Test
    fun subscriberOnlyOfferOpensSubscriptionWithoutButton() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        SubscriberOnlyDialogFragment.newInstance().show(host.supportFragmentManager, "offer")
        idle()
        host.supportFragmentManager.findFragmentByTag("offer")!!.requireView().findViewById<View>(R.id.accept).performClick()
        idle()
        assertNull(host.supportFragmentManager.findFragmentByTag("offer"))
        val next = shadowOf(host).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, next.component!!.className)

        recheckHistory()
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, next).setup().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.subscribeButton).visibility)
        assertTrue(waitFor { SubscriptionBilling.restorePending })
    }

    /** Job 11 and the recovery branch: only a PURCHASED gold purchase is verified, and that shows the recovery dialog. */
    @Test
    fun recoveredPurchaseIsVerifiedAndShowsRecoveryDialog() {
        recheckHistory()
        val controller = Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        val screen = controller.get()
        assertTrue(waitFor { SubscriptionBilling.restorePending })
        val pieces = StubServer.user("bob")!!.heartPieces

        recover("other_sku", 0, "t1")
        assertTrue(SubscriptionBilling.restorePending)
        recover(SubscriptionBilling.goldSku, 2, "t2") // refunded: cleared, not sent
        assertFalse(SubscriptionBilling.restorePending)
        assertFalse(waitFor(10) { StubServer.user("bob")!!.subscribed })
        recover(SubscriptionBilling.goldSku, 0, "t3")

        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        var owner = ShadowDialog.getLatestDialog().context
        while (owner is ContextWrapper && owner !is Activity) owner = owner.baseContext
        assertSame(screen, owner) // not a screen left over from an earlier test
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(screen.getString(R.string.sub_recov_message), message.text.toString())
        assertTrue(StubServer.user("bob")!!.subscribed)
        assertEquals(pieces + 4, StubServer.user("bob")!!.heartPieces)
        assertTrue(UserSession.isSubscribed)
        assertEquals(pieces + 4, UserSession.heartPieces)

        // leaving and coming back with the dialog open keeps that one dialog
        controller.pause().resume()
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    /** A purchase whose verification ends after a rotation reports to the new screen: a failure offers a retry, a success closes it. */
    @Test
    fun verificationEndingAfterRotationReachesTheNewScreen() {
        val controller = Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager
            .findFragmentByTag(SubscriptionDialogFragment::class.java.name) as SubscriptionDialogFragment
        StubServer.stop()
        fragment.onSuccess(purchase(SubscriptionBilling.goldSku, 0, "t4"))
        controller.recreate()
        assertTrue(waitFor { ShadowDialog.getLatestDialog().let { it !is ProgressDialog && it.isShowing } })
        val retry = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(StubServer.user("bob")!!.subscribed)

        TestHost.start()
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { controller.get().isFinishing })
        assertTrue(StubServer.user("bob")!!.subscribed)
    }

    /**
     * Clears what an earlier test left, then checks the purchase history again as QApp's start does.
     * The billing connection is closed first: one still waiting for its bind when an earlier test
     * ended (Robolectric drops the main looper's queue between tests) would hold the request forever.
     */
    private fun recheckHistory() {
        SubscriptionBilling.restorePending = false
        SubscriptionBilling.billingClient.disconnect()
        SubscriptionBilling.refreshPurchases()
    }

    /** Feeds a purchase found in the history, as the history query does (billing here has none). */
    private fun recover(sku: String, state: Int, token: String) {
        SubscriptionBilling::class.java.getDeclaredMethod("handlePurchase", Purchase::class.java)
            .apply { isAccessible = true }.invoke(SubscriptionBilling, purchase(sku, state, token))
        idle()
    }

    /** A purchase as billing hands it on (billing here has none). */
    private fun purchase(sku: String, state: Int, token: String): Purchase {
        val json = """{"productId":"$sku","purchaseTime":1,"purchaseState":$state,"purchaseToken":"$token"}"""
        return Purchase::class.java.getDeclaredConstructor(String::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(json, "")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

}
