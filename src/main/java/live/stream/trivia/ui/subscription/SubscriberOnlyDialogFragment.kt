/*
 * A dialog whose accept button opens SubscriptionActivity and then closes itself. It has no other
 * actions and takes no arguments.
 */
package live.stream.trivia.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.android.synthetic.main.fragment_subscriber_only_dialog.*
import live.stream.thequk.R

class SubscriberOnlyDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_subscriber_only_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity is started before dismiss, while context still refers to the attached
        // activity.
        accept.setOnClickListener {
            startActivity(
                Intent(
                    context,
                    SubscriptionActivity::class.java
                )
            )

            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * No arguments are stored, so recreation restores nothing beyond the fragment itself.
         */
        fun newInstance(): SubscriberOnlyDialogFragment {
            return SubscriberOnlyDialogFragment()
        }
    }
}
