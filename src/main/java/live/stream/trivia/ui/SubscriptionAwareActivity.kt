/*
 * Base activity that shows a restart dialog whenever the notice flag in
 * SubscriptionNoticeViewModel is true, and reports soft keyboard changes to subclasses. The notice
 * LiveData is observed through observeOnResume, and closing the dialog writes false back to the
 * view model. Subclasses must call attachContentView with their root view to enable keyboard
 * tracking. A global layout listener then re-measures on every layout and is removed in onDestroy.
 */
package live.stream.trivia.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import live.stream.thequk.R
import live.stream.trivia.extensions.observeOnResume
import live.stream.trivia.ui.subscription.SubscriptionNoticeViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class SubscriptionAwareActivity : AppCompatActivity(), ViewTreeObserver.OnGlobalLayoutListener {

    private val subscriptionViewModel: SubscriptionNoticeViewModel by viewModel()

    private var contentView: View? = null
    private var recoveryDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        subscriptionViewModel.notice.observeOnResume(this, Observer<Boolean> { needsShown ->
            if (needsShown == true) {
                showRecoveryDialog()
            } else {
                recoveryDialog?.dismiss()
            }
        })
    }

    private fun showRecoveryDialog() {
        // A resume delivers the flag again while the dialog may still be open; it stays the one.
        if (recoveryDialog?.isShowing == true) return
        recoveryDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.sub_recov_title))
            .setMessage(getString(R.string.sub_recov_message))
            .setPositiveButton(getString(R.string.sub_recov_restart)) { _, _ ->
                startActivity(Intent.makeRestartActivityTask(Intent(this, RouteActivity::class.java).component))
            }
            .setNegativeButton(getString(R.string.sub_recov_not_now), null)
            .setOnDismissListener(DialogInterface.OnDismissListener {
                // Runs for either button as well as a cancel, so any way of closing the dialog
                // clears the flag.
                subscriptionViewModel.setNeedsRecoveredNotice(false) // Dismissed.
            })
            .show()
    }

    protected fun attachContentView(contentView: View) {
        this.contentView = contentView
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
        checkKeyboardVisibility()
    }

    /**
     * Remembers the last reported state so that onKeyboardShown and onKeyboardHidden fire only on
     * a change, not on every layout pass.
     */
    private var keyboardVisible = false

    override fun onGlobalLayout() {
        checkKeyboardVisibility()
    }

    private fun checkKeyboardVisibility() {
        val contentView = contentView ?: return
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)

        val screenHeight = contentView.rootView.height

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = screenHeight - (r.bottom - r.top)

        // The 200 pixel threshold separates a keyboard from system bars. For example, a root
        // height of 1920 with a visible frame from 0 to 1100 gives 820, so the keyboard counts as
        // shown.
        if (keypadHeight > 200) {
            if (!keyboardVisible) {
                keyboardVisible = true
                onKeyboardShown()
            }
        } else if (keyboardVisible) {
            keyboardVisible = false
            onKeyboardHidden()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

    protected open fun onKeyboardShown() { }
    protected open fun onKeyboardHidden() { }
}
