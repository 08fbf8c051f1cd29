/*
 * Binds feed entries to RecyclerView rows, picking the icons, title, description and visibility of
 * each row from the entry's activity type and, for earned heart pieces, its subtype. The caller
 * replaces items and notifies the adapter. onBindViewHolder then hands each entry to the holder's
 * bind, which first resets the views that some branches hide, because recycled rows keep state
 * from earlier entries. Grouped entries show a caret and report their id through ItemClickListener
 * when tapped. Entries with an unknown type or subtype are hidden rather than dropped, so they
 * still count in getItemCount.
 */
package live.stream.trivia.ui.feed

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.row_feed_item.view.*
import live.stream.thequk.R
import live.stream.trivia.data.FeedItem
import live.stream.trivia.util.NumberFormatter
import live.stream.trivia.util.PriceFormatter
import org.joda.time.DateTime

class FeedRecyclerAdapter(val context: Context, val listener: ItemClickListener) : RecyclerView.Adapter<FeedRecyclerAdapter.FeedItemViewHolder>() {

  /**
   * Setting this list does not notify the adapter, so the caller must call notifyDataSetChanged
   * afterwards.
   */
  var items: List<FeedItem> = ArrayList()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedItemViewHolder {
    val row = LayoutInflater.from(parent.context).inflate(R.layout.row_feed_item, parent, false)
    return FeedItemViewHolder(row)
  }

  override fun onBindViewHolder(holder: FeedItemViewHolder, position: Int) {
    holder.bind(items[position])
  }

  override fun getItemCount() = items.size

  inner class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(feedItem: FeedItem) {
      // These resets undo the GONE and INVISIBLE states that the welcome and unknown-type branches
      // leave on a recycled row.
      itemView.visibility = View.VISIBLE
      itemView.icon_secondary.visibility = View.VISIBLE
      itemView.date.visibility = View.VISIBLE
      // The transition resolution is the span from the start of yesterday until now, so at 10:00
      // it is 34 hours. Anything updated within that span is shown as relative time, and older
      // entries are shown as a date.
      itemView.date.text = DateUtils.getRelativeDateTimeString(context, feedItem.updated,
          DateUtils.MINUTE_IN_MILLIS,
          DateTime.now().millis - DateTime.now().minusDays(1).withTimeAtStartOfDay().millis,
          0)

      if (feedItem.grouped) {
        itemView.caret.visibility = View.VISIBLE
        itemView.setOnClickListener {
          listener.onItemSelected(feedItem.id)
        }
      } else {
        itemView.caret.visibility = View.GONE
        // The listener is cleared so a recycled row cannot keep the click handler of an earlier
        // grouped entry.
        itemView.setOnClickListener(null)
      }

      when (feedItem.activityType) {
        "GAME_WON" -> {
          setIcon(R.drawable.notifications_ic_general)
          setSecondaryIcon(R.drawable.notifications_event_ic_cash)
          // A missing amount is formatted as zero.
          setTitle(R.string.notif_game_won, PriceFormatter.formatFull(feedItem.amount ?: 0))
          setDescription(R.string.notif_desc_game_won)
        }
        "CASHOUT_REQUEST" -> {
          setIcon(R.drawable.notifications_ic_transfer_pending)
          setSecondaryIcon(R.drawable.notifications_event_ic_transfer)
          setTitle(R.string.notif_cashout_request)
          setDescription(R.string.notif_desc_cashout_request)
        }
        "CASHOUT_COMPLETE" -> {
          setIcon(R.drawable.notifications_ic_transfer_received)
          setSecondaryIcon(R.drawable.notifications_event_ic_transfer)
          setTitle(R.string.notif_cashout_complete)
          setDescription(null)
        }
        "DEVICE_WELCOME" -> {
          setIcon(R.drawable.notifications_ic_general)
          setTitle(R.string.notif_device_welcome)
          setDescription(R.string.notif_desc_device_welcome)
          // No secondary icon is set here, so it is hidden instead of showing the last drawable
          // bound to this row.
          itemView.icon_secondary.visibility = View.INVISIBLE
          itemView.date.visibility = View.INVISIBLE
        }
        "HEART_PIECE_EARNED" -> {
          setSecondaryIcon(R.drawable.notifications_event_ic_lives)
          when (feedItem.activitySubtype) {
            "AD_COLONY_AD_WATCHED" -> {
              setIcon(R.drawable.notifications_ic_life_fragment)
              // Grouped entries show the total of the group, and single entries show their own
              // amount.
              setTitle(R.string.notif_extra_life, NumberFormatter.format(feedItem.run { if (grouped) totalAmount else amount }))
              setDescription(R.string.notif_desc_ad_watched)
            }
            "USER_REFERRAL" -> {
              setIcon(R.drawable.notifications_ic_life_full)
              if (feedItem.grouped) {
                setTitle(R.string.notif_extra_life, NumberFormatter.format(feedItem.totalAmount))
                // A missing customField shows "???". Only the grouped string also receives
                // childCount.
                setDescription(R.string.notif_desc_user_referral_grouped, feedItem.customField
                    ?: "???", feedItem.childCount)
              } else {
                setTitle(R.string.notif_extra_life, NumberFormatter.format(feedItem.amount))
                setDescription(R.string.notif_desc_user_referral, feedItem.customField ?: "???")
              }
            }
            else -> itemView.visibility = View.GONE
          }
        }
        else -> itemView.visibility = View.GONE
      }
    }

    private fun setIcon(id: Int) {
      itemView.icon.background = context.getDrawable(id)
    }

    private fun setSecondaryIcon(id: Int) {
      itemView.icon_secondary.background = context.getDrawable(id)
    }

    private fun setTitle(id: Int, vararg formatArgs: Any) {
      itemView.title.text = context.getString(id, *formatArgs)
    }

    /**
     * A null id hides the description, which setDescription(null) relies on for completed
     * cash-outs.
     */
    private fun setDescription(descId: Int?, vararg formatArgs: Any) {
      if (descId != null) {
        itemView.description.text = context.getString(descId, *formatArgs)
        itemView.description.visibility = View.VISIBLE
      } else {
        itemView.description.visibility = View.GONE
      }
    }
  }

  interface ItemClickListener {
    fun onItemSelected(feedId: String)
  }
}
