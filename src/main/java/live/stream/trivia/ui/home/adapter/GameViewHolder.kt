/*
 * Binds a scheduled or live game to its card. The theme is turned into colors and image URLs
 * first, which are loaded with Glide. Visibility, text and click handling then depend on the game
 * state, checked in order: not eligible, then live, then scheduled. Subscriber-only games send
 * non-subscribers to a subscription dialog instead of starting them, and the admin join path only
 * applies to ineligible live games. Because holders are recycled, every bind first resets the
 * listeners and visibilities that the branches may change.
 */
package live.stream.trivia.ui.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import live.stream.thequk.R
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Theme
import live.stream.trivia.session.UserSession
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.subscription.SubscriberOnlyDialogFragment
import live.stream.trivia.util.ColorParser
import live.stream.trivia.util.PriceFormatter
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class GameViewHolder private constructor(private val activity: HomeActivity, itemView: View) : BaseCardViewHolder(itemView) {
    /**
     * Every view touched here is set on each call, so a recycled holder keeps nothing from the
     * previous game except images, which clearImage handles.
     */
    fun bind(game: GameResponse) {
        // The container's listener is cleared because only the scheduled subscriber-only branch
        // sets it again; otherwise a recycled card would keep an old prompt.
        itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener(null)

        //set theme colors
        val colors = ThemeColors(activity, game.theme).apply {
            //bind theme colors
            networkBadgeUrl?.let {
                // The badge is only loaded when the theme has a badge URL.
                Glide.with(activity)
                    .load(it)
                    .apply(fitCenterOptions)
                    .into(itemView.findViewById<ImageView>(R.id.networkBadge))
            }
            backgroundImageView?.apply {
                // The default theme color fills the background behind the image while it loads, or
                // if it never loads.
                setBackgroundColor(defaultColor)
                Glide.with(activity)
                    .load(backgroundImageUrl)
                    .apply(centerCropOptions)
                    .into(this)
            }
        }

        // These views are reset to hidden first, because each branch below only turns on the views
        // it needs.
        itemView.findViewById<Button>(R.id.joinGame).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.prizeTextView).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.dayTextView).visibility = View.INVISIBLE
        when {
            // The value is compared with false, so a null value counts as eligible. Ineligibility
            // wins over the game being live.
            game.eligible == false -> {
                itemView.findViewById<TextView>(R.id.timeTextView).text =
                    game.notEligibleMessage ?: "Not Eligible To Play"
                // Admins can still join a live game they are not eligible for; everyone else just
                // sees the message.
                if (game.active && UserSession.isAdmin) {
                    itemView.findViewById<Button>(R.id.joinGame).apply {
                        visibility = View.VISIBLE
                        text = "Join As Admin"
                    }
                    itemView.findViewById<Button>(R.id.joinGame).setOnClickListener {
                        activity.startGameIfReady(game)
                    }
                }
            }
            game.active -> {
                itemView.findViewById<TextView>(R.id.timeTextView).text = "Game Live Now!"
                itemView.findViewById<Button>(R.id.joinGame).visibility = View.VISIBLE
                // A null subscriberOnly counts as open to all. Non-subscribers get the
                // subscription dialog instead of the game.
                if (game.subscriberOnly == true && !UserSession.isSubscribed) {
                    itemView.findViewById<Button>(R.id.joinGame).setOnClickListener {
                        promptSubscription()
                    }
                }else{
                    itemView.findViewById<Button>(R.id.joinGame).setOnClickListener {
                        activity.startGameIfReady(game)
                    }
                }
            }
            else -> {
                itemView.findViewById<TextView>(R.id.prizeTextView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.dayTextView).visibility = View.VISIBLE
                // The scheduled time is turned into a Joda DateTime in the device's default time
                // zone.
                val localDateTime = DateTime(game.scheduled)
                // The date is compared with today's local date. A game later today shows "Today",
                // while one tomorrow is printed with card_date_format.
                itemView.findViewById<TextView>(R.id.dayTextView).text = when (localDateTime.toLocalDate()) {
                    LocalDate() -> "Today"
                    else -> DateTimeFormat.forPattern(activity.getString(R.string.card_date_format)).print(localDateTime)
                }
                itemView.findViewById<TextView>(R.id.timeTextView).text =
                    DateTimeFormat.forPattern(activity.getString(R.string.card_time_format))
                        .print(localDateTime)
                // For a scheduled subscriber-only game, tapping anywhere on the card prompts
                // non-subscribers; otherwise the container keeps the null listener set above.
                if (game.subscriberOnly == true && !UserSession.isSubscribed) {
                    itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                        promptSubscription()
                    }
                }
            }
        }

        // With no custom reward this is just the formatted reward. With one, for example "Gift
        // card", the text is three lines: the formatted reward, "and", then "Gift card".
        val firstPrize = game.customRewardText
        // This is set in every state, even when the branch above left the prize view hidden.
        itemView.findViewById<TextView>(R.id.prizeTextView).text =
            firstPrize?.let {
                val mainPrize = activity.getString(R.string.formatted_prize, PriceFormatter.formatRounded(game.reward))
                "$mainPrize\nand\n$firstPrize"
            }
                ?: activity.getString(R.string.formatted_prize, PriceFormatter.formatRounded(game.reward))

        // The premium label shows only when subscriberOnly is exactly true.
        itemView.findViewById<TextView>(R.id.premiumTextView).visibility = if (game.subscriberOnly == true) View.VISIBLE else View.GONE

        //set text colors
        itemView.findViewById<TextView>(R.id.gameTypeTextView).setTextColor(colors.altTextColor)
        // Colors are applied on every bind, so a recycled card takes the new game's theme.
        itemView.findViewById<TextView>(R.id.triviaTextView).setTextColor(colors.textColor)
        itemView.findViewById<TextView>(R.id.dayTextView).setTextColor(colors.altTextColor)
        itemView.findViewById<TextView>(R.id.timeTextView).setTextColor(colors.textColor)
        itemView.findViewById<TextView>(R.id.prizeTextView).setTextColor(colors.altTextColor)
    }

    /**
     * The dialog is shown with its class name as the fragment tag.
     */
    private fun promptSubscription() {
        SubscriberOnlyDialogFragment.newInstance().show(
            activity.supportFragmentManager,
            SubscriberOnlyDialogFragment::class.java.name
        )
    }

    /**
     * The badge is cleared as well as the background, since the badge is only loaded when a URL
     * exists.
     */
    override fun clearImage() {
        super.clearImage()
        itemView.findViewById<ImageView>(R.id.networkBadge).setImageDrawable(null)
    }

    /**
     * Resolves each theme field once per bind. It falls back to resource colors or images when the
     * theme or a field is null: white for both text colors, the accent color for the default
     * color, and the day image for the background.
     */
    private class ThemeColors(context: Context, theme: Theme?) {
        val textColor = theme?.textColorCode?.let {
            ColorParser.parseColor(it)
        } ?: ContextCompat.getColor(context, R.color.white)
        val altTextColor = theme?.altTextColorCode?.let {
            ColorParser.parseColor(it)
        } ?: ContextCompat.getColor(context, R.color.white)
        val defaultColor = theme?.defaultColorCode?.let {
            ColorParser.parseColor(it)
        } ?: ContextCompat.getColor(context, R.color.colorAccent)
        val backgroundImageUrl = theme?.backgroundImageUrl ?: context.resources.getString(R.string.show_bg_day_img)
        /**
         * There is no fallback for the badge URL; a null URL skips the badge load.
         */
        val networkBadgeUrl = theme?.networkBadgeUrl
    }

    companion object Factory {
        /**
         * The layout is inflated without attaching it to the parent, and its width is forced to
         * the value the caller gives.
         */
        fun create(context: HomeActivity, parent: ViewGroup, width: Int): GameViewHolder {
            val layout = LayoutInflater.from(context).inflate(R.layout.item_schedule, parent, false)
            layout.layoutParams.width = width
            return GameViewHolder(context, layout)
        }
    }
}
