// Stand-in for ExoPlayer 2.5's MediaSource (not served by any registry here): the type
// SimpleExoPlayer.prepare takes.
package com.google.android.exoplayer2.source

interface MediaSource
