/*
 * Styles trivia text in bold white with a transparent shadow and padding, both sized to 2dp, and
 * paints the text through a ColorSpan in the accent colour.
 */
package live.stream.trivia.ui.game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import live.stream.thequk.R
import live.stream.trivia.util.ColorSpan
import live.stream.trivia.util.DimensionUtils

class GameTextView(context: Context, attributes: AttributeSet?) : AppCompatTextView(context, attributes) {

    /**
     * The shadow radius in pixels; padding is the same value cut to whole pixels and is also
     * passed to the span.
     */
    private var shadowSize = 0f
    private var padding = 0

    init {
        applyStyle(context)
    }

    private fun applyStyle(context: Context) {
        shadowSize = DimensionUtils.dpToPx(2f, this.context)
        padding = shadowSize.toInt()

        setShadowLayer(shadowSize, 0f, 0f, Color.TRANSPARENT)
        setPadding(padding, padding, padding, padding)
        setTextColor(ContextCompat.getColor(context, R.color.white))
        setTypeface(typeface, Typeface.BOLD)

        // Text set through layout attributes is already present at init, so it gets the span too;
        // empty text is left alone.
        val textToDisplay = text

        if (textToDisplay.isNotEmpty()) {
            setSpannableText(textToDisplay.toString())
        }
    }

    fun setSpannableText(text: String) {
        val spannableString = SpannableString(text)
        // The span covers the whole string and receives the padding as well as the accent colour.
        spannableString.setSpan(ColorSpan(resources.getColor(R.color.colorAccent), padding), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setText(spannableString)
    }
}
