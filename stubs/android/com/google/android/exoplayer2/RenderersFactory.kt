// Stand-in for ExoPlayer 2.5's RenderersFactory (not served by any registry here): nothing is
// rendered, so it has no members.
package com.google.android.exoplayer2

interface RenderersFactory
