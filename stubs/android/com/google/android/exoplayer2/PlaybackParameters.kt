// Stand-in for ExoPlayer 2.5's PlaybackParameters (not served by any registry here): only a type
// in Player.EventListener.onPlaybackParametersChanged.
package com.google.android.exoplayer2

class PlaybackParameters
