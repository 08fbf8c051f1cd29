/*
 * Plays the tutorial video, whose URL comes from a string resource, through the shared player base
 * class. A loading indicator shows while data is buffering. The screen closes when playback ends
 * or when loading fails.
 */
package live.stream.trivia.ui.help

import android.os.Bundle
import android.view.View
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import java.io.IOException
import kotlinx.android.synthetic.main.activity_tutorial.*
import live.stream.thequk.R
import live.stream.trivia.player.BasePlayerActivity

class TutorialActivity : BasePlayerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        // The indicator is shown before the source is set, so it stays visible until the first
        // STATE_READY or an error hides it.
        loading.visibility = View.VISIBLE

        val url = resources.getString(R.string.tutorial_video)
        setPlaybackSource(url, findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView))
    }

    /**
     * A playback error only hides the indicator and leaves the screen open, while a load error
     * closes it.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
        loading.visibility = View.GONE
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
        if (state == Player.STATE_READY) {
            loading.visibility = View.GONE
        } else if (state == Player.STATE_ENDED) {
            // Finishing once the video ends returns the user to the previous screen.
            finish()
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) loading.visibility = View.VISIBLE else loading.visibility = View.GONE
    }

    override fun onLoadError(error: IOException?) {
        finish()
    }
}
