package live.stream.trivia.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.LineBackgroundSpan
import androidx.annotation.ColorInt

/**
 * Draws a rounded background of [color] behind each line of the spanned text, reaching [padding]
 * pixels past the text on the left and right, with a corner radius of [padding]. The text itself
 * keeps wrapping as usual.
 */
class ColorSpan(
    @ColorInt private val color: Int,
    private val padding: Int
) : LineBackgroundSpan {

    override fun drawBackground(canvas: Canvas, paint: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
                                text: CharSequence, start: Int, end: Int, lineNumber: Int) {
        val textWidth = paint.measureText(text.toString().substring(start, end).trimEnd())
        val textColor = paint.color
        paint.color = color
        canvas.drawRoundRect(RectF(left - padding.toFloat(), top.toFloat(), left + textWidth + padding, bottom.toFloat()),
            padding.toFloat(), padding.toFloat(), paint)
        paint.color = textColor
    }
}
