// Stand-in for ExoPlayer 2.5's ExtractorsFactory (not served by any registry here): nothing is
// extracted, so it has no members.
package com.google.android.exoplayer2.extractor

interface ExtractorsFactory
