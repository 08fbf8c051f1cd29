/*
 * Checks PriceFormatter's pound formats and LifeFormatter's split of heart pieces into lives, one
 * assertion per worked value.
 */
package live.stream.trivia.account

import live.stream.trivia.util.LifeFormatter
import live.stream.trivia.util.PriceFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class FormatterTest {

    /** Pounds with grouping every three digits; full keeps two decimals, rounded none; both round half-even. */
    @Test
    fun pricesGroupAndRound() {
        assertEquals("£0.00", PriceFormatter.formatFull(BigDecimal.ZERO))
        assertEquals("£1,234.50", PriceFormatter.formatFull(1234.5))
        assertEquals("£1,234,567.89", PriceFormatter.formatFull(BigDecimal("1234567.891")))
        // Half-even rounding: 0.125 lies midway and rounds to the even neighbour, 0.12.
        assertEquals("£0.12", PriceFormatter.formatFull(0.125))
        // 2.5 rounds down to the even 2, while 3.5 below rounds up to the even 4.
        assertEquals("£2", PriceFormatter.formatRounded(2.5))
        assertEquals("£4", PriceFormatter.formatRounded(BigDecimal("3.5")))
        assertEquals("£1,500", PriceFormatter.formatRounded(1500))
    }

    /** Four heart pieces make a life; the parts are joined with "and"; nothing for null, zero or less. */
    @Test
    fun livesAndPieces() {
        assertEquals("", LifeFormatter.formatLivesAndPieces(null))
        assertEquals("", LifeFormatter.formatLivesAndPieces(0))
        assertEquals("", LifeFormatter.formatLivesAndPieces(-5))
        // A count of one takes the singular noun.
        assertEquals("1 heart piece", LifeFormatter.formatLivesAndPieces(1))
        assertEquals("3 heart pieces", LifeFormatter.formatLivesAndPieces(3))
        assertEquals("1 life", LifeFormatter.formatLivesAndPieces(4))
        // 6 pieces make 1 life (4) with 2 pieces left over.
        assertEquals("1 life and 2 heart pieces", LifeFormatter.formatLivesAndPieces(6))
        // 9 pieces make 2 lives (8) with 1 piece left over, which takes the singular.
        assertEquals("2 lives and 1 heart piece", LifeFormatter.formatLivesAndPieces(9))
        // An exact multiple of four leaves no pieces, so no "and" part is added.
        assertEquals("3 lives", LifeFormatter.formatLivesAndPieces(12))
    }
}
