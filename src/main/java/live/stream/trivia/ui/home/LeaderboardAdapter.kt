/*
 * Shows a list of leaderboard entries as rows with name, score, prize share and a round avatar.
 * Rows below winnerCount get an equal share of the reward, and every other row gets blank money
 * text. Each bind loads the profile picture with Glide, using a letter avatar while it loads or if
 * it fails.
 */
package live.stream.trivia.ui.home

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
import live.stream.trivia.data.LeaderboardEntry
import live.stream.trivia.util.PriceFormatter

class LeaderboardAdapter(
    private val leaderboard: List<LeaderboardEntry>,
    private val reward: Double,
    private val ctx: Context,
    private val winnerCount: Int
) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val usernameView = itemView.findViewById<TextView>(R.id.username)
        val moneyView = itemView.findViewById<TextView>(R.id.money)
        val rankView = itemView.findViewById<TextView>(R.id.rank)
        val profilePhotoView = itemView.findViewById<ImageView>(R.id.profilePhoto)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.leaderboard_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = leaderboard[position]
        holder.usernameView.text = entry.username
        holder.rankView.text = entry.score.toString()
        // Only the first winnerCount rows get a share: with reward 100 and winnerCount 4,
        // positions 0 to 3 each show the formatted 25. When winnerCount is 0 the condition never
        // holds, so no division runs.
        if (position < winnerCount)
                holder.moneyView.text = PriceFormatter.formatFull(reward / winnerCount.toDouble())
        else holder.moneyView.text = ""

        // The letter avatar uses the username's first character and a color taken from the
        // username, so a name keeps the same color on every bind. It also serves as the Glide
        // placeholder and error image.
        val avatar=TextDrawable.builder()
            .buildRound(entry.username[0].toString().toUpperCase(), ColorGenerator.MATERIAL.getColor(entry.username))
        val requestOptions: RequestOptions=RequestOptions().dontAnimate().centerCrop().placeholder(avatar).error(avatar)
        Glide.with(ctx).load(entry.profilePicUrl).apply(requestOptions)
            .into(holder.profilePhotoView)
    }

    override fun getItemCount(): Int = leaderboard.size
}
