package live.stream.trivia.player

import com.google.android.exoplayer2.LoadControl

/**
 * Load control for the players of BasePlayerActivity. It keeps no buffers of its own, so there is
 * nothing to set up or free.
 */
class PlayerLoadControl : LoadControl {

    override fun onPrepared() {}

    override fun onReleased() {}
}
