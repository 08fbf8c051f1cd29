package live.stream.trivia.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.annotation.ColorInt

/**
 * Draws the spanned text on a rounded background of [color], with [padding] pixels around the
 * text on the left and right and a corner radius of [padding]. The span is measured as one unit, so
 * the text it covers does not wrap.
 */
class ColorSpan(
    @ColorInt private val color: Int,
    private val padding: Int
) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // The line keeps the height of the paint's font.
        fm?.let { paint.getFontMetricsInt(it) }
        return Math.round(paint.measureText(text ?: "", start, end) + 2 * padding)
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val textWidth = paint.measureText(text ?: "", start, end)
        val textColor = paint.color

        paint.color = color
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + textWidth + 2 * padding, bottom.toFloat()),
            padding.toFloat(), padding.toFloat(), paint)

        // The text is drawn over the background in the paint's own colour.
        paint.color = textColor
        canvas.drawText(text ?: "", start, end, x + padding, y.toFloat(), paint)
    }
}
