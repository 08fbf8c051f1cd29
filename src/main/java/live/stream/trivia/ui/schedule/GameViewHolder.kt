/*
 * Renders one scheduled game as a card in the schedule list. GameListAdapter builds holders
 * through the companion's create, calls bind with a game and a flag for whether the date header
 * shows, and calls clearBackground when a view is recycled. bind gets its colors, background image
 * URL and mode name from ThemeStyle, which falls back to app resources when the theme or a single
 * theme field is null. It then fills the date header, the time or live label, the prize text and
 * the text colors. Every field is set on every bind because a recycled view still holds the
 * previous row's values.
 */
package live.stream.trivia.ui.schedule

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.legacy.widget.Space
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import live.stream.thequk.R
import live.stream.trivia.data.DateWrappedGame
import live.stream.trivia.data.Theme
import live.stream.trivia.util.ColorParser
import live.stream.trivia.util.PriceFormatter
import org.joda.time.format.DateTimeFormat

class GameViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    fun bind(dateWrappedGame: DateWrappedGame, showDate: Boolean) {

        val gameResponse = dateWrappedGame.game

        val style = ThemeStyle(context, gameResponse.theme)
        val date = dateWrappedGame.date

        // The background color is set first, so the theme color stays behind the image while Glide
        // loads it or if the load fails.
        itemView.findViewById<ImageView>(R.id.backgroundImageView)
                .setBackgroundColor(style.defaultColor)

        Glide.with(context).load(style.backgroundImageUrl)
                .apply(centerCropOptions)
                .into(itemView.findViewById<ImageView>(R.id.backgroundImageView))

        // Both branches set all three views, so a recycled card that had a header loses it and one
        // that lacked it gains it.
        if (showDate) {
            itemView.findViewById<Space>(R.id.newDaySpacer).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.weekDay).apply {
                // "E" prints the short weekday name, such as "Tue", and "dd" prints a two-digit
                // day of the month, so the 5th shows as "05".
                text = date.toString(DateTimeFormat.forPattern("E"))
                visibility = View.VISIBLE
            }
            itemView.findViewById<TextView>(R.id.dayOfMonth).apply {
                text = date.toString(DateTimeFormat.forPattern("dd"))
                visibility = View.VISIBLE
            }
        } else {
            itemView.findViewById<Space>(R.id.newDaySpacer).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.weekDay).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.dayOfMonth).visibility = View.GONE
        }

        // A game that is active shows the live label in place of its scheduled time.
        if (gameResponse.active)
            itemView.findViewById<TextView>(R.id.timeTextView).text = "Live Now!"
        else
            itemView.findViewById<TextView>(R.id.timeTextView).text = DateTimeFormat
                .forPattern(context.getString(R.string.card_time_format))
                .print(date)

        val prize = context.getString(R.string.formatted_prize, PriceFormatter.formatFull(gameResponse.reward))
        // A null or empty custom reward adds nothing, so the card shows the formatted prize alone;
        // otherwise the custom text follows on its own lines after "and".
        val suffix = if (gameResponse.customRewardText.isNullOrEmpty())
            ""
        else "\nand\n${gameResponse.customRewardText}"

        val prizeText = prize + suffix

        itemView.findViewById<TextView>(R.id.prizeTextView).text = prizeText
        itemView.findViewById<TextView>(R.id.modeTextView).text = style.displayName

        itemView.findViewById<TextView>(R.id.timeTextView).setTextColor(style.textColor)
        itemView.findViewById<TextView>(R.id.prizeTextView).setTextColor(style.altTextColor)
    }

    /**
     * Removing the drawable keeps the previous game's image from showing on a reused card before
     * its new image loads.
     */
    fun clearBackground() {
        itemView.findViewById<ImageView>(R.id.backgroundImageView).setImageDrawable(null)
    }

    companion object {
        fun create(parent: ViewGroup): GameViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_schedule, parent, false)

            return GameViewHolder(view)
        }

        /**
         * One options object is shared by every holder, since it holds no per-row state.
         */
        private val centerCropOptions = RequestOptions.centerCropTransform()
    }

    /**
     * Each property is resolved on its own: a missing text color falls back to white, a missing
     * default color to the accent color, and a missing image URL to the show_bg_day_img string
     * resource.
     */
    private class ThemeStyle(context: Context, theme: Theme?) {
        val textColor = theme?.textColorCode?.let { ColorParser.parseColor(it) }
                ?: ContextCompat.getColor(context, R.color.white)
        val altTextColor = theme?.altTextColorCode?.let { ColorParser.parseColor(it) }
                ?: ContextCompat.getColor(context, R.color.white)
        val defaultColor = theme?.defaultColorCode?.let { ColorParser.parseColor(it) }
                ?: ContextCompat.getColor(context, R.color.colorAccent)
        val backgroundImageUrl = theme?.scheduleBackgroundImageUrl
                ?: context.resources.getString(R.string.show_bg_day_img)
        val displayName = theme?.displayName ?: ""
    }
}
