// Stand-in for ExoPlayer 2.5's SimpleExoPlayerView (not served by any registry here): a
// FrameLayout that holds its player, controller flag and resize mode; nothing is drawn. Like the
// library's layout it holds a shutter view with the id exo_shutter, when the app defines that id.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

class SimpleExoPlayerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The player whose video this view would show. */
    var player: SimpleExoPlayer? = null

    /** Whether the playback controls would be shown. */
    var useController = true

    /** An AspectRatioFrameLayout resize mode (RESIZE_MODE_FIT = 0 ... RESIZE_MODE_FILL = 3). */
    var resizeMode = 0

    init {
        // The id belongs to the library's resources there; here it is looked up by name.
        val shutterId = context.resources.getIdentifier("exo_shutter", "id", context.packageName)
        if (shutterId != 0) {
            addView(View(context).apply {
                id = shutterId
                setBackgroundColor(Color.BLACK)
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }
}
