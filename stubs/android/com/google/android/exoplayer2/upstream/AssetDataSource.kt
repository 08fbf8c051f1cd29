// Stand-in for ExoPlayer 2.5's AssetDataSource (not served by any registry here): reads the URI's
// path from the app's assets, as the library does.
package com.google.android.exoplayer2.upstream

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import com.google.android.exoplayer2.C
import java.io.IOException
import java.io.InputStream

class AssetDataSource(context: Context) : DataSource {

    private val assetManager: AssetManager = context.assets
    private var inputStream: InputStream? = null

    override var uri: Uri? = null
        private set

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        // "/android_asset/x" and "/x" both name the asset "x".
        var path = dataSpec.uri.path ?: throw IOException("No asset path in ${dataSpec.uri}")
        if (path.startsWith("/android_asset/")) {
            path = path.substring(15)
        } else if (path.startsWith("/")) {
            path = path.substring(1)
        }
        val stream = assetManager.open(path, AssetManager.ACCESS_STREAMING)
        inputStream = stream
        val available = stream.available()
        return if (available > 0) available.toLong() else C.LENGTH_UNSET
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        val stream = inputStream ?: throw IOException("Not open")
        val read = stream.read(buffer, offset, readLength)
        return if (read == -1) C.RESULT_END_OF_INPUT else read
    }

    override fun close() {
        uri = null
        try {
            inputStream?.close()
        } finally {
            inputStream = null
        }
    }
}
