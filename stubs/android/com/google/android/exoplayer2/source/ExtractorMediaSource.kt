// Stand-in for ExoPlayer 2.5's ExtractorMediaSource (not served by any registry here): holds the
// URI and the DataSource.Factory that SimpleExoPlayer.prepare opens, and reports load errors to
// its EventListener through its Handler.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource
import java.io.IOException

class ExtractorMediaSource(
        internal val uri: Uri,
        internal val dataSourceFactory: DataSource.Factory,
        extractorsFactory: ExtractorsFactory,
        private val eventHandler: Handler?,
        private val eventListener: EventListener?
) : MediaSource {

    /** Receives load errors on the Handler given to the source. */
    interface EventListener {
        fun onLoadError(error: IOException?)
    }

    /** Posts [error] to the listener unless [stillWanted] says, when it runs, that it is stale. */
    internal fun reportLoadError(error: IOException, stillWanted: () -> Boolean) {
        val listener = eventListener ?: return
        eventHandler?.post { if (stillWanted()) listener.onLoadError(error) }
    }
}
