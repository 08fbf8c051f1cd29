package live.stream.trivia.util

import java.text.DecimalFormat

/**
 * Helps keep all used currency formatters consistent.
 */
object PriceFormatter {
    /**
     * Grouping repeats every three digits and DecimalFormat rounds half-even by default. For
     * example, 1234.5 gives "£1,234.50", and in the rounded format 2.5 gives "£2". The argument
     * must be a Number.
     */
    private val fullDecimalFormat = DecimalFormat("£###,###,##0.00")
    private val roundedDecimalFormat = DecimalFormat("£###,###,##0")

    /**
     * Format an amount in pounds sterling with £ and 2 decimal places.
     */
    fun formatFull(amount: Any): String = fullDecimalFormat.format(amount)

    /**
     * Format an amount in pounds sterling with £ and with no decimal places.
     */
    fun formatRounded(amount: Any): String = roundedDecimalFormat.format(amount)
}
