// Stand-in for ExoPlayer 2.5's DataSource (not served by any registry here): open, read, close
// and the Factory that ExtractorMediaSource takes.
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.IOException

interface DataSource {

    /** Creates DataSource instances. */
    interface Factory {
        fun createDataSource(): DataSource
    }

    /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    @Throws(IOException::class)
    fun open(dataSpec: DataSpec): Long

    /** Reads up to [readLength] bytes; returns the count read, or C.RESULT_END_OF_INPUT. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, readLength: Int): Int

    /** The URI being read, or null when the source is not open. */
    val uri: Uri?

    @Throws(IOException::class)
    fun close()
}
