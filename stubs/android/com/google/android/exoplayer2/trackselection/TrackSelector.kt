// Stand-in for ExoPlayer 2.5's TrackSelector (not served by any registry here): the type
// ExoPlayerFactory.newSimpleInstance takes.
package com.google.android.exoplayer2.trackselection

abstract class TrackSelector
