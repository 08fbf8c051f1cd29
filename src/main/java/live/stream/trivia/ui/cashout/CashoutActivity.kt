/*
 * Shows the user's balance and an email field, and runs a cashout in two steps through
 * CashoutPresenter. A tap first sends a user update built from the field. Only when that update
 * succeeds does showUserUpdated ask for the withdrawal. Results come back through the CashoutView
 * callbacks as dialogs. A successful cashout closes the screen once its dialog is dismissed, and
 * onDestroy disposes the presenter's pending requests.
 */
package live.stream.trivia.ui.cashout

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView

import com.google.android.exoplayer2.ui.SimpleExoPlayerView

import live.stream.thequk.R
import live.stream.trivia.analytics.AppAnalytics
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.UserUpdateRequest
import live.stream.trivia.session.UserSession
import live.stream.trivia.player.BasePlayerActivity
import live.stream.trivia.ui.form.EmailValidator
import live.stream.trivia.ui.form.InputField
import live.stream.trivia.util.PriceFormatter

class CashoutActivity : BasePlayerActivity(), CashoutView {

    private lateinit var cashoutScrollView: NestedScrollView
    private lateinit var balanceView: TextView
    private lateinit var cashoutButton: TextView
    private lateinit var cashoutInput: InputField

    /**
     * Built with this activity as its view when the activity is constructed; its requests stay
     * alive until dispose runs in onDestroy.
     */
    private val presenter = CashoutPresenter(this)

    /**
     * Mirrors the email field's validity: alpha 1.0 and enabled when valid, 0.5 and disabled
     * otherwise. It runs on every text change and once at the end of onCreate, so the pre-filled
     * email is judged at start.
     */
    private fun updateCashoutButton() {
        if (cashoutInput.isValid) {
            cashoutButton.alpha = 1.0f
            cashoutButton.isEnabled = true
        } else {
            cashoutButton.alpha = 0.5f
            cashoutButton.isEnabled = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashout)
        cashoutScrollView = findViewById(R.id.cashoutScrollView)
        balanceView = findViewById(R.id.balance)
        cashoutButton = findViewById(R.id.cashout)
        cashoutInput = findViewById(R.id.cashoutInput)

        attachContentView(cashoutScrollView)
        setPlaybackSource("", findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView))
        findViewById<View>(R.id.exo_shutter)?.setBackgroundColor(resources.getColor(R.color.theq_background_gray))

        balanceView.text = PriceFormatter.formatFull(UserSession.balance)
        cashoutInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Pre-fills from the session, falling back to an empty field when no email is stored.
        cashoutInput.setText(UserSession.email ?: "")
        cashoutInput.addValidator(EmailValidator(getString(R.string.error_malformed_email)), false)
        cashoutInput.addChangeListener {
            updateCashoutButton()
        }

        cashoutButton.setOnClickListener {
            // Sends only a non-empty value; the update request is built from the field's text as
            // typed.
            if (cashoutInput.text.isNotEmpty()) {
                val updatedUserData = UserUpdateRequest(
                        cashoutInput.text.toString()
                )
                presenter.updateUser(updatedUserData)
            }
        }

        updateCashoutButton()
        AppAnalytics.trackCashoutScreen()
    }

    /**
     * Scrolls the content to its end whenever the keyboard appears.
     */
    override fun onKeyboardShown() {
        cashoutScrollView.fullScroll(View.FOCUS_DOWN)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    /**
     * Second step: the user update succeeded, so the withdrawal is requested now.
     */
    override fun showUserUpdated() {
        presenter.requestCashout()
    }

    override fun showUserUpdateError(apiError: ApiError) {
        // Skips the dialog when a result arrives after the activity is destroyed, since a dialog
        // needs a live window.
        if (isDestroyed) return
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.cashout_fail_title))
                .setMessage(resources.getString(R.string.cashout_fail_message))
                .setPositiveButton(resources.getString(R.string.dismiss), null)
                .create()
                .show()
    }

    override fun showCashoutSuccess() {
        if (isDestroyed) return
        // Logs the balance held in the session at the moment the cashout succeeds.
        AppAnalytics.trackCashout(UserSession.balance)
        // Not cancelable, so back or an outside touch can't close it; only the OK button dismisses
        // it.
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.cashout_success_title))
                .setMessage(resources.getString(R.string.cashout_success_message))
                .setPositiveButton(resources.getString(R.string.ok_button), null)
                .setCancelable(false)
                .setOnDismissListener {
                    // Dismissing the success dialog closes the screen, unless the activity is
                    // already destroyed.
                    if (!isDestroyed) finish()
                }
                .create()
                .show()
    }

    /**
     * Uses the same title and message as showUserUpdateError.
     */
    override fun showCashoutError(apiError: ApiError) {
        if (isDestroyed) return
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.cashout_fail_title))
                .setMessage(resources.getString(R.string.cashout_fail_message))
                .setPositiveButton(resources.getString(R.string.dismiss), null)
                .create()
                .show()
    }
}
