// Stand-in for ExoPlayer 2.5's Player (not served by any registry here): the states, repeat
// modes and the 2.5 EventListener method set, plus the player members the app calls.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

interface Player {

    /** Receives the player's events on the main thread. */
    interface EventListener {
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?)

        fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?)

        fun onLoadingChanged(isLoading: Boolean)

        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)

        fun onRepeatModeChanged(repeatMode: Int)

        fun onPlayerError(error: ExoPlaybackException?)

        fun onPositionDiscontinuity()

        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?)
    }

    fun addListener(listener: EventListener)

    var playWhenReady: Boolean

    var repeatMode: Int

    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4

        const val REPEAT_MODE_OFF = 0
    }
}
