package live.stream.trivia.ui.schedule

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import live.stream.trivia.data.DateWrappedGame

class GameListAdapter(private val context: Context, private val games: List<DateWrappedGame>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = games.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GameViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val game = games[position]
        // The first row always shows the date header. Later rows show it only when their local
        // date differs from the previous row's. This relies on the list arriving sorted by date.
        val showDate = position == 0 || games[position - 1].date.toLocalDate() != game.date.toLocalDate()
        (holder as? GameViewHolder)?.bind(game, showDate)
    }

    /**
     * Dropping the image keeps a recycled row from showing the previous game's background.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? GameViewHolder)?.clearBackground()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
