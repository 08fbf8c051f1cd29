package live.stream.trivia.ui.game

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.android.synthetic.main.fragment_redeem_heart_dialog.*
import live.stream.thequk.R
import live.stream.trivia.session.UserSession
import live.stream.trivia.util.LifeFormatter

/**
 * Offers an eliminated user to stay in the game with a heart. The host activity is the Listener;
 * the dialog leaves only through its two buttons, or when the host dismisses it.
 */
class RedeemHeartDialogFragment : DialogFragment() {

    interface Listener {
        fun onHeartUsed()
        fun onHeartNotUsed()
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as Listener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_redeem_heart_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false

        heartsText.text = getString(R.string.redeem_heart_hearts,
            LifeFormatter.formatLivesAndPieces(UserSession.heartPieces))

        useHeart.setOnClickListener {
            listener?.onHeartUsed()
            dismiss()
        }
        skipHeart.setOnClickListener {
            listener?.onHeartNotUsed()
            dismiss()
        }
    }
}
