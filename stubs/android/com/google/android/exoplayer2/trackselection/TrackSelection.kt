// Stand-in for ExoPlayer 2.5's TrackSelection (not served by any registry here): the Factory type
// DefaultTrackSelector takes.
package com.google.android.exoplayer2.trackselection

interface TrackSelection {
    interface Factory
}
