/*
 * Writes a count of pieces as whole lives plus leftover pieces, at four pieces per life, using
 * string resources. For 9, 9 / 4 gives 2 lives and 9 % 4 leaves 1 piece, so the text is the plural
 * life string for 2, then " and ", then the singular piece string.
 */
package live.stream.trivia.util

import live.stream.thequk.R
import live.stream.trivia.QApp

/**
 * Helps keep text used for lives consistent.
 */
object LifeFormatter {

    /**
     * Return a string formatted for a number of lives and pieces.
     */
    fun formatLivesAndPieces(number: Number?): String {
        // Null, zero and negative counts fall to the else branches of both when blocks, so they
        // give "".
        val livesAmountOrZero = number?.toInt() ?: 0
        val resources = QApp.context.resources

        return livesAmountOrZero
            .div(4)
            .let { numberOfLives ->
                var text = ""

                text += when (numberOfLives) {
                    1 -> resources.getString(R.string.life_singular)
                    in 2..Int.MAX_VALUE -> resources.getString(R.string.life_plural, numberOfLives)
                    else -> ""
                }

                if (numberOfLives > 0 && livesAmountOrZero % 4 > 0) text += " and "

                text += when (val numberOfPieces = livesAmountOrZero % 4) {
                    1 -> resources.getString(R.string.piece_singular)
                    in 2..3 ->
                        resources.getString(R.string.piece_plural, numberOfPieces)
                    else -> ""
                }

                text
            }
    }
}
