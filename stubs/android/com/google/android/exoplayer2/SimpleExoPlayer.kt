// Stand-in for ExoPlayer 2.5's SimpleExoPlayer (not served by any registry here): a player that
// renders nothing. prepare opens the source through its DataSource.Factory on a background
// thread: a source it can open moves the player to STATE_READY and, once read to its end, to
// STATE_ENDED (with repeat mode off and playWhenReady set; a repeating player stays READY); one it
// cannot open is reported to ExtractorMediaSource.EventListener.onLoadError through the source's
// Handler. Player events arrive on the main thread; none arrive after release.
package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

class SimpleExoPlayer internal constructor(private val loadControl: LoadControl) : Player {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Player.EventListener>()

    /** Bumped by each prepare and by release, so events of an older load are dropped. */
    @Volatile
    private var generation = 0
    @Volatile
    private var released = false
    private var loader: Thread? = null

    /** Set once the source was read to its end; playback then ends when playing with repeat mode off. */
    private var endReached = false

    var playbackState = Player.STATE_IDLE
        private set

    override var playWhenReady = false
        set(value) {
            if (field == value) return
            field = value
            val state = playbackState
            dispatch { it.onPlayerStateChanged(value, state) }
            if (value) maybeEnd()
        }

    override var repeatMode = Player.REPEAT_MODE_OFF
        set(value) {
            if (field == value) return
            field = value
            dispatch { it.onRepeatModeChanged(value) }
            maybeEnd()
        }

    override fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun prepare(mediaSource: MediaSource) {
        if (released) return
        val source = mediaSource as? ExtractorMediaSource ?: throw IllegalArgumentException("Unsupported MediaSource: $mediaSource")
        val current = ++generation
        loader?.interrupt()
        endReached = false
        loadControl.onPrepared()
        setState(Player.STATE_BUFFERING)
        dispatch { it.onLoadingChanged(true) }
        loader = Thread({ load(source, current) }, "SimpleExoPlayer:Loader").apply {
            isDaemon = true
            start()
        }
    }

    override fun release() {
        if (released) return
        released = true
        generation++
        loader?.interrupt()
        loader = null
        listeners.clear()
        mainHandler.removeCallbacksAndMessages(null)
        playbackState = Player.STATE_IDLE
        loadControl.onReleased()
    }

    /** Runs on the loader thread: opens the source, then reads it to its end. */
    private fun load(source: ExtractorMediaSource, current: Int) {
        val dataSource = source.dataSourceFactory.createDataSource()
        try {
            dataSource.open(DataSpec(source.uri))
            post(current) { setState(Player.STATE_READY) }
            val buffer = ByteArray(64 * 1024)
            while (isCurrent(current) && dataSource.read(buffer, 0, buffer.size) != C.RESULT_END_OF_INPUT) {
                // Nothing is decoded or drawn.
            }
            post(current) {
                dispatch { it.onLoadingChanged(false) }
                endReached = true
                maybeEnd()
            }
        } catch (e: IOException) {
            if (isCurrent(current)) {
                source.reportLoadError(e) { isCurrent(current) }
                post(current) { dispatch { it.onLoadingChanged(false) } }
            }
        } finally {
            try {
                dataSource.close()
            } catch (e: IOException) {
                // Nothing more is read from it.
            }
        }
    }

    /** A source read to its end ends playback once playing with repeat mode off. */
    private fun maybeEnd() {
        if (endReached && playWhenReady && repeatMode == Player.REPEAT_MODE_OFF && playbackState == Player.STATE_READY) {
            setState(Player.STATE_ENDED)
        }
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        playbackState = state
        val ready = playWhenReady
        dispatch { it.onPlayerStateChanged(ready, state) }
    }

    private fun isCurrent(current: Int) = !released && generation == current

    /** Posts [block] to the main thread; it is dropped if a newer prepare or release came first. */
    private fun post(current: Int, block: () -> Unit) {
        mainHandler.post { if (isCurrent(current)) block() }
    }

    /** Delivers an event to the listeners from the main thread's queue. */
    private fun dispatch(event: (Player.EventListener) -> Unit) {
        post(generation) { for (listener in listeners) event(listener) }
    }
}
