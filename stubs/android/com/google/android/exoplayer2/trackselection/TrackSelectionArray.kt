// Stand-in for ExoPlayer 2.5's TrackSelectionArray (not served by any registry here): only a type
// in Player.EventListener.onTracksChanged.
package com.google.android.exoplayer2.trackselection

class TrackSelectionArray
