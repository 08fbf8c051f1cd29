/*
 * Lists game winners, each with a username, an equal share of the prize and a photo loaded by
 * Glide over a round letter avatar. Calling prepare before display warms Glide for every winner's
 * photo URL, and binding later loads those same URLs into the rows.
 */
package live.stream.trivia.ui.game

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import live.stream.thequk.R
import live.stream.trivia.data.GameWinnerState
import live.stream.trivia.util.PriceFormatter
import java.math.BigDecimal

class GameWinnersAdapter(
      private val winners: List<GameWinnerState>,
      private val totalPrize: Double,
      private val context: Context,
      private val winnerCount: Int
) : RecyclerView.Adapter<GameWinnersAdapter.WinnerViewHolder>() {

  override fun getItemCount() = winners.size

  /** Starts loading the winners' photos before the list shows them. */
  fun prepare() {
    winners.forEach { Glide.with(context).load(it.pic).preload() }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WinnerViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return WinnerViewHolder(inflater.inflate(R.layout.winner_item, parent, false))
  }

  override fun onBindViewHolder(holder: WinnerViewHolder, position: Int) {
    val winner = winners[position]
    holder.usernameView.text = winner.username
    // Divides by winnerCount rather than the list size, then rounds half-up to two decimals; for
    // example, 1000.0 over 3 winners shows 333.33 in every row.
    holder.moneyView.text = PriceFormatter.formatFull(BigDecimal(totalPrize.div(winnerCount))
        .setScale(2, BigDecimal.ROUND_HALF_UP).toDouble())
    val generator = ColorGenerator.MATERIAL
    val avatar = TextDrawable.builder()
        .buildRound(winner.username[0].toString().toUpperCase(), generator.getColor(winner.username))
    val photoRequest = RequestOptions()
        .dontAnimate()
        .centerCrop()
        .placeholder(avatar)
        .error(avatar)
    Glide.with(context)
        .load(winner.pic)
        .apply(photoRequest)
        .into(holder.photoView)
  }

  class WinnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The views are looked up once per holder, not on every bind.
     */
    val usernameView: TextView = itemView.findViewById(R.id.username)
    val moneyView: TextView = itemView.findViewById(R.id.money)
    val photoView: ImageView = itemView.findViewById(R.id.profilePhoto)

  }
}
