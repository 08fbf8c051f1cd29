/*
 * Robolectric tests of the cashout screen against StubServer. Each test signs a seed user in,
 * builds CashoutActivity and types an email. It clicks the cashout button and uses waitFor to run
 * the main looper until the expected dialog text shows. It then checks what the server recorded:
 * the saved email and the withdrawal list. The second test stops the server partway through, to
 * check that unanswered requests also end in the failure dialog.
 */
package live.stream.trivia.account

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.cashout.CashoutActivity
import live.stream.trivia.ui.cashout.CashoutPresenter
import live.stream.trivia.ui.form.InputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class CashoutTest {

    @Before
    fun setUp() {
        // Resetting first gives each test the seed users and an empty withdrawal list, whatever an
        // earlier test changed.
        StubServer.reset()
        TestHost.start()
    }

    /** Job 12: the entered email is saved, then the whole balance is requested; success dialog, then the screen closes. */
    @Test
    fun cashoutSavesEmailThenRequestsWithdrawal() {
        TestHost.signIn("alice")
        val screen = Robolectric.buildActivity(CashoutActivity::class.java).setup().get()
        // Alice's seeded balance, formatted as pounds with two decimals.
        assertEquals("£42.50", screen.findViewById<TextView>(R.id.balance).text.toString())
        screen.findViewById<InputField>(R.id.cashoutInput).setText("alice@new.example")
        screen.findViewById<View>(R.id.cashout).performClick()

        assertTrue(waitFor { dialogMessage() == screen.getString(R.string.cashout_success_message) })
        val withdrawal = StubServer.withdrawals().single()
        assertEquals("alice@new.example", withdrawal.email)
        // compareTo ignores scale, unlike BigDecimal.equals: 42.5 and 42.50 compare as 0 but are
        // not equal.
        assertEquals(0, BigDecimal("42.50").compareTo(withdrawal.amount))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the queued work from the button click, such as the dismissal and finish, before
        // isFinishing is checked.
        idle()
        assertTrue(screen.isFinishing)
    }

    /** Job 12's error cases: a malformed email disables the button; a refused withdrawal shows the failure dialog. */
    @Test
    fun malformedEmailAndRefusedWithdrawal() {
        TestHost.signIn("bob")
        val screen = Robolectric.buildActivity(CashoutActivity::class.java).setup().get()
        val input = screen.findViewById<InputField>(R.id.cashoutInput)
        val button = screen.findViewById<View>(R.id.cashout)
        // An address with no dot in its domain counts as malformed; the button's enabled state
        // follows each setText at once.
        input.setText("bob@example")
        assertFalse(button.isEnabled)
        input.setText("bob@example.com")
        assertTrue(button.isEnabled)
        button.performClick()

        assertTrue(waitFor { dialogMessage() == screen.getString(R.string.cashout_fail_message) })
        // Bob's withdrawal is refused, yet the new email is still stored, so the save does not
        // depend on the withdrawal.
        assertEquals("bob@example.com", StubServer.user("bob")!!.email)
        assertTrue(StubServer.withdrawals().isEmpty())
        assertFalse(screen.isFinishing)

        // requests that get no reply: each shows the failure dialog too
        StubServer.stop()
        // dialogMessage reads only a dialog that is showing, so dismissing the old one makes the
        // next wait match only a new failure dialog.
        ShadowDialog.getLatestDialog().dismiss()
        button.performClick()
        assertTrue(waitFor { dialogMessage() == screen.getString(R.string.cashout_fail_message) })
        ShadowDialog.getLatestDialog().dismiss()
        // Calls requestCashout on a new CashoutPresenter bound to the same screen; its unanswered
        // request must also reach the screen's failure dialog.
        CashoutPresenter(screen).requestCashout()
        assertTrue(waitFor { dialogMessage() == screen.getString(R.string.cashout_fail_message) })
    }

    /**
     * Null when no dialog has been shown or the latest one is dismissed, so waitFor keeps polling.
     */
    private fun dialogMessage() =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

}
