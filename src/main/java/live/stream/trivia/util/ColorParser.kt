/*
 * Turns a color string into a color int, or gives opaque black when the platform parser rejects
 * the string.
 */
package live.stream.trivia.util

import android.graphics.Color
import androidx.annotation.ColorInt

object ColorParser {
    @ColorInt
    fun parseColor(colorString: String): Int {
        @ColorInt
        var color = 0xFF000000.toInt()
        try {
            color = Color.parseColor(colorString)
        } catch (e: IllegalArgumentException) {
            // Just use the default color
        }
        return color
    }
}
