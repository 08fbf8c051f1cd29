// Stand-in for ExoPlayer 2.5's C (not served by any registry here): the constants the other
// stand-ins use.
package com.google.android.exoplayer2

object C {
    /** Returned by DataSource.read at the end of the data. */
    const val RESULT_END_OF_INPUT = -1

    /** A length that is not known. */
    const val LENGTH_UNSET = -1L
}
