/*
 * Lets the checkout library launch its billing screen from the fragment, so the result arrives in
 * SubscriptionDialogFragment.onActivityResult and is passed on to checkout.
 */
package live.stream.trivia.ui.subscription

import android.content.Intent
import android.content.IntentSender
import org.solovyev.android.checkout.IntentStarter

class IntentSenderHost(private val fragment: SubscriptionDialogFragment): IntentStarter {

    override fun startForResult(intentSender: IntentSender, requestCode: Int, intent: Intent) {
        fragment.startIntentSenderForResult(
                intentSender,
                requestCode,
                intent,
                0,
                0,
                0,
                null)
    }
}
