// Stand-in for ExoPlayer 2.5's LoadControl (not served by any registry here): the two lifecycle
// calls the player stand-in makes.
package com.google.android.exoplayer2

interface LoadControl {
    /** Called by the player when it is prepared with a source. */
    fun onPrepared()

    /** Called by the player when it is released. */
    fun onReleased()
}
