package live.stream.trivia.player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import live.stream.thequk.R

/**
 * Data sources for the background videos. `assets:///name` URIs are read from the app's assets;
 * every other URI goes to the player's default data source.
 */
class PlayerDataSourceFactory(private val context: Context) : DataSource.Factory {

    private val defaultFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)))

    override fun createDataSource(): DataSource = PlayerDataSource()

    /**
     * Picks the real data source when it is opened, since only then is the URI known.
     */
    private inner class PlayerDataSource : DataSource {
        private var dataSource: DataSource? = null

        override val uri: Uri?
            get() = dataSource?.uri

        override fun open(dataSpec: DataSpec): Long {
            val source = if (dataSpec.uri.scheme == ASSETS_SCHEME) AssetDataSource(context) else defaultFactory.createDataSource()
            dataSource = source
            return source.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
                dataSource!!.read(buffer, offset, readLength)

        override fun close() {
            dataSource?.close()
            dataSource = null
        }
    }

    companion object {
        private const val ASSETS_SCHEME = "assets"
    }
}
