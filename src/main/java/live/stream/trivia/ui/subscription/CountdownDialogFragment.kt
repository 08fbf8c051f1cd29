/*
 * Shows a prompt during a game that the user cannot cancel, with a countdown animation, and offers
 * a subscription purchase. On first creation it also adds a SubscriptionDialogFragment to the same
 * fragment manager under its class-name tag and passes the host along. The progress bar and labels
 * come from question numbers that newInstance packs into the arguments, where -1 means unknown.
 * Accept looks up that fragment by tag, starts the gold purchase and closes the prompt. Deny, or
 * the countdown running out, closes it without buying.
 */
package live.stream.trivia.ui.subscription

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.android.synthetic.main.fragment_game_subscribe_dialog.*
import kotlinx.android.synthetic.main.fragment_game_subscribe_dialog.view.*
import live.stream.thequk.R
import live.stream.trivia.billing.SubscriptionBilling

class CountdownDialogFragment : DialogFragment() {

    /**
     * Holds -1 when no value was supplied, because newInstance stores -1 for a null argument;
     * onViewCreated branches on that value.
     */
    private var currentQuestion = -1
    private var totalQuestions = -1
    private var host: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also {
            currentQuestion = it.getInt(CURRENT_QUESTION)
            totalQuestions = it.getInt(TOTAL_QUESTIONS)
            // Null when the argument is absent. It is passed unchanged to
            // SubscriptionDialogFragment.newInstanceForHost.
            host = it.getString(HOST, null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This runs only on first creation, because after recreation the fragment manager restores
        // the earlier fragment and a second add would create another one under the same tag.
        if (savedInstanceState == null) {
            // The fragment is added to this dialog's own fragment manager, which is where the
            // accept handler's findFragmentByTag looks for it.
            fragmentManager?.beginTransaction()
                ?.add(SubscriptionDialogFragment.newInstanceForHost(host), SubscriptionDialogFragment::class.java.name)
                ?.commit()
        }

        return inflater.inflate(R.layout.fragment_game_subscribe_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false

        // Both counts must be known; if either is -1, the generic branch runs.
        if (currentQuestion != -1 && totalQuestions != -1) {
            // For example, a total of 12 and a current question of 9 give 3, which both selects
            // the plural form and fills in its number.
            val questionsAway = totalQuestions - currentQuestion

            requireView().qFinal.text = "Q$totalQuestions"
            requireView().gameProgress.max = totalQuestions
            requireView().gameProgress.progress = currentQuestion

            requireView().questionsAway.text = resources.getQuantityString(
                R.plurals.dialog_questions_away,
                questionsAway,
                questionsAway
            )
        } else {
            // Question counts unknown: show a generic progress estimate
            requireView().qFinal.text = "Q?"
            // With unknown totals the scale is fixed at 12. A known question is capped at 8, so
            // question 10 draws 8/12, and no known question draws 4/12.
            requireView().gameProgress.max = 12
            requireView().gameProgress.progress = if (currentQuestion > -1) {
                currentQuestion.coerceAtMost(8)
            } else {
                4
            }
            requireView().questionsAway.text = resources.getString(
                R.string.dialog_still_be_a_winner
            )
        }

        countdownTimer.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
            // The state-loss variant lets the dialog close even if the timer ends after the host's
            // state has been saved.
            override fun onAnimationEnd(animation: Animator?) {
                dismissAllowingStateLoss()
            }
        })

        accept.setOnClickListener {
            // The cast gives null when no fragment has that tag; then no purchase starts, but the
            // prompt still closes.
            val dialog = fragmentManager
                ?.findFragmentByTag(SubscriptionDialogFragment::class.java.name) as SubscriptionDialogFragment?

            dialog?.purchaseSubscription(SubscriptionBilling.goldSku)

            // Closing the prompt does not stop the purchase, because that runs in the separate
            // fragment, which stays in the manager.
            dismiss()
        }
        deny.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown animation together with the view it is drawn in.
        countdownTimer.cancelAnimation()
    }

    companion object {
        private const val CURRENT_QUESTION = "CURRENT_QUESTION"
        private const val TOTAL_QUESTIONS = "TOTAL_QUESTIONS"
        private const val HOST = "HOST"

        /**
         * Null counts become -1, the unknown marker that onCreate reads back.
         */
        fun newInstance(
            currentQuestion: Int?,
            totalQuestions: Int?,
            host: String?
        ) = CountdownDialogFragment().apply {
            arguments =
                Bundle().apply {
                    putInt(CURRENT_QUESTION, currentQuestion ?: -1)
                    putInt(TOTAL_QUESTIONS, totalQuestions ?: -1)
                    putString(HOST, host)
                }
        }
    }
}
