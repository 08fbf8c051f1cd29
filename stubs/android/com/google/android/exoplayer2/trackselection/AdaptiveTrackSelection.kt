// Stand-in for ExoPlayer 2.5's AdaptiveTrackSelection (not served by any registry here): its
// Factory(BandwidthMeter) constructor; nothing is selected.
package com.google.android.exoplayer2.trackselection

abstract class AdaptiveTrackSelection : TrackSelection {
    /** [bandwidthMeter] is a BandwidthMeter in the library; only null is passed here. */
    class Factory(bandwidthMeter: Any?) : TrackSelection.Factory
}
