// Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory (not served by any registry here): the
// no-argument constructor.
package com.google.android.exoplayer2.extractor

class DefaultExtractorsFactory : ExtractorsFactory
