// Stand-in for ExoPlayer 2.5's DefaultDataSource (not served by any registry here): opens a URI by
// its scheme, as the library does: "asset" (or a file path under /android_asset/) from the app's
// assets, "file" or no scheme from the file system, "http"/"https" over HttpURLConnection. Other
// schemes cannot be opened (open throws IOException).
package com.google.android.exoplayer2.upstream

import android.content.Context
import com.google.android.exoplayer2.C
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DefaultDataSource(private val context: Context, private val userAgent: String) : DataSource {

    private var assetDataSource: AssetDataSource? = null
    private var inputStream: InputStream? = null
    private var connection: HttpURLConnection? = null

    override var uri: android.net.Uri? = null
        private set

    override fun open(dataSpec: DataSpec): Long {
        val scheme = dataSpec.uri.scheme
        val path = dataSpec.uri.path ?: ""
        if (scheme == "asset" || ((scheme == null || scheme == "file") && path.startsWith("/android_asset/"))) {
            val source = AssetDataSource(context)
            assetDataSource = source
            return source.open(dataSpec).also { uri = dataSpec.uri }
        }
        uri = dataSpec.uri
        return when (scheme) {
            null, "file" -> {
                val stream = FileInputStream(path)
                inputStream = stream
                stream.channel.size()
            }
            "http", "https" -> {
                val http = URL(dataSpec.uri.toString()).openConnection() as HttpURLConnection
                connection = http
                http.connectTimeout = 8000
                http.readTimeout = 8000
                http.setRequestProperty("User-Agent", userAgent)
                val code = http.responseCode
                if (code !in 200..299) {
                    throw IOException("Response code: $code")
                }
                inputStream = http.inputStream
                http.contentLengthLong.takeIf { it >= 0 } ?: C.LENGTH_UNSET
            }
            else -> throw IOException("Unsupported scheme: $scheme")
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        assetDataSource?.let { return it.read(buffer, offset, readLength) }
        if (readLength == 0) return 0
        val stream = inputStream ?: throw IOException("Not open")
        val read = stream.read(buffer, offset, readLength)
        return if (read == -1) C.RESULT_END_OF_INPUT else read
    }

    override fun close() {
        uri = null
        try {
            assetDataSource?.close()
            inputStream?.close()
        } finally {
            assetDataSource = null
            inputStream = null
            connection?.disconnect()
            connection = null
        }
    }
}
