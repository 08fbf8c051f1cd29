// Stand-in for ExoPlayer 2.5's Timeline (not served by any registry here): only a type in
// Player.EventListener.onTimelineChanged.
package com.google.android.exoplayer2

abstract class Timeline
