/*
 * A full-screen signup screen that plays a background video through BasePlayerActivity. It adds a
 * SubscriptionDialogFragment that owns the billing flow and routes the subscribe button to it. It
 * implements SubscriptionListener, so a verified purchase ends here in showRecoveryDialog.
 */
package live.stream.trivia.ui.subscription

import android.os.Bundle
import android.view.View
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import kotlinx.android.synthetic.main.activity_subscription_signup.*
import live.stream.thequk.R
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.player.BasePlayerActivity

class SubscriptionActivity : BasePlayerActivity(), SubscriptionDialogFragment.SubscriptionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_signup)

        setPlaybackSource(
            "assets:///dark_background.mp4",
            findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView)
        )

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // This runs only on first creation; on recreation the fragment manager restores the
        // existing fragment, which the button finds by the same tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(SubscriptionDialogFragment.newInstance(), SubscriptionDialogFragment::class.java.name)
                .commit()
        }

        // When subscriptions are unsupported, the button is hidden and the early return skips both
        // the click handler and the price text.
        if (!SubscriptionBilling.subscriptionsSupported) {
            subscribeButton.visibility = View.GONE
            return
        }

        subscribeButton.setOnClickListener {
            val dialog = supportFragmentManager
                .findFragmentByTag(SubscriptionDialogFragment::class.java.name) as SubscriptionDialogFragment?

            dialog?.purchaseSubscription(SubscriptionBilling.goldSku)
        }

        // restorePending chooses between two title strings, and the description is shown only in
        // the pending case.
        if(SubscriptionBilling.restorePending) {
            goldPriceHeader.text = getString(R.string.subscribe_gold_price_title)
            goldPriceDescription.run {
                text = getString(R.string.subscribe_gold_price_description)
                visibility = View.VISIBLE
            }
        } else {
            goldPriceHeader.text = getString(R.string.subscribe_gold_price_title_no_trial)
            goldPriceDescription.visibility = View.GONE
        }
    }

    override fun showRecoveryDialog() {
        // A successful verification reaches this method through the fragment's listener and closes
        // the screen the way a back press would.
        onBackPressed()
    }
}
