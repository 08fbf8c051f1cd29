// Stand-in for ExoPlayer 2.5's extension-rtmp RtmpDataSourceFactory and RtmpDataSource (not
// served by any registry here): there is no RTMP client here, so opening an rtmp:// URI throws
// IOException, which the player reports as a load error.
package com.google.android.exoplayer2.ext.rtmp

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

class RtmpDataSourceFactory : DataSource.Factory {
    override fun createDataSource(): DataSource = RtmpDataSource()
}

class RtmpDataSource : DataSource {
    override val uri: Uri? = null

    override fun open(dataSpec: DataSpec): Long = throw IOException("Cannot open ${dataSpec.uri}: no RTMP client")

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int = throw IOException("Not open")

    override fun close() {}
}
