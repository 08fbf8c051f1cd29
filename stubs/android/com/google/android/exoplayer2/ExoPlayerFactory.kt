// Stand-in for ExoPlayer 2.5's ExoPlayerFactory (not served by any registry here): builds the
// SimpleExoPlayer stand-in.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(renderersFactory: RenderersFactory, trackSelector: TrackSelector?, loadControl: LoadControl): SimpleExoPlayer =
            SimpleExoPlayer(loadControl)
}
