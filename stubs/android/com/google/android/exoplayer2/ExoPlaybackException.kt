// Stand-in for ExoPlayer 2.5's ExoPlaybackException (not served by any registry here): only a
// type in Player.EventListener.onPlayerError.
package com.google.android.exoplayer2

class ExoPlaybackException(cause: Throwable) : Exception(cause)
