package live.stream.trivia.util

import java.text.DecimalFormat

/**
 * Formats plain amounts (no currency), such as heart counts in the feed.
 */
object NumberFormatter {
    /**
     * No grouping, and decimals only when there are any. For example, 4.0 gives "4" and 2.5 gives
     * "2.5".
     */
    private val plainDecimalFormat = DecimalFormat("0.##")

    /**
     * Format an amount as a plain number; null gives "0".
     */
    fun format(number: Number?): String = plainDecimalFormat.format(number ?: 0)
}
