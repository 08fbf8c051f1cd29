/*
 * Slides a view in sideways and fades it from transparent to opaque over 300 ms.
 */
package live.stream.trivia.util

import android.content.res.Resources
import android.view.View

/**
 * Slide the provided view in from left or right.
 */
object ViewAnimator {
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    fun slideIn(view: View, left: Boolean) {
        val direction = if (left) -1 else 1

        view.apply {
            clearAnimation()

            alpha = 0f
            visibility = View.VISIBLE
            // Starts half a screen width from its resting place, on the left when left is true,
            // and animates back to zero.
            translationX = (screenWidth / 2) * direction

            animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(300)
        }
    }
}
