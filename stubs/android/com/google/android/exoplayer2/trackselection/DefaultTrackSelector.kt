// Stand-in for ExoPlayer 2.5's DefaultTrackSelector (not served by any registry here): the
// (TrackSelection.Factory) constructor; nothing is selected.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector(adaptiveTrackSelectionFactory: TrackSelection.Factory?) : TrackSelector()
