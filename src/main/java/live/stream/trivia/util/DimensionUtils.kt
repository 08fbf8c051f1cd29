package live.stream.trivia.util

import android.content.Context

/**
 * Converts [dp] to pixels at the display density of [context]. For example, 2dp gives 6px at
 * density 3.
 */
fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

object DimensionUtils {
    fun dpToPx(dp: Float, context: Context): Float = live.stream.trivia.util.dpToPx(dp, context)
}
