/*
 * Serves as the base activity for screens that play one video stream through ExoPlayer. A subclass
 * calls setPlaybackSource to supply the view and URL before onResume runs, because
 * initializePlayer reads both lateinit fields. The player is built in onResume and released in
 * onStop, or earlier in onPause when the activity is finishing, and playWhenReady is carried
 * across that cycle. preparePlayback picks the data source from the URI: bundled assets, mp4
 * files, or RTMP for everything else. The listener callbacks are empty overrides that subclasses
 * may override.
 */
package live.stream.trivia.player

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import live.stream.thequk.R
import live.stream.trivia.ui.SubscriptionAwareActivity
import java.io.IOException

abstract class BasePlayerActivity : SubscriptionAwareActivity(), ExtractorMediaSource.EventListener, Player.EventListener {

    /**
     * A null value means no live player. initializePlayer builds one only when this is null, so
     * repeated onResume calls never create a second player.
     */
    private var player: SimpleExoPlayer? = null
    lateinit var dataSourceFactory: PlayerDataSourceFactory
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Created while the activity is constructed on the main thread, so media source events are
     * posted there.
     */
    private val handler = Handler()
    private val rtmpDataSourceFactory = RtmpDataSourceFactory()
    /**
     * Starts true, is saved in releasePlayer and is reapplied on the next initializePlayer, so a
     * paused player stays paused after it is rebuilt.
     */
    private var playWhenReady = true
    lateinit var simpleExoPlayerView: SimpleExoPlayerView
    lateinit var playbackUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataSourceFactory = PlayerDataSourceFactory(this)
    }

    override fun onResume() {
        super.onResume()
        initializePlayer()
    }

    override fun onTracksChanged(source: TrackGroupArray?, info: TrackSelectionArray?) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {}

    override fun onPlayerError(error: ExoPlaybackException?) {}

    override fun onPlaybackParametersChanged(params: PlaybackParameters?) {}

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onLoadError(error: IOException?) {}

    override fun onPositionDiscontinuity() {}

    override fun onPause() {
        super.onPause()
        // Releases early only when the activity is really finishing. On a configuration change the
        // player is kept here, and onStop still releases it later.
        if (!isChangingConfigurations && isFinishing) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Always releases, since onResume rebuilds the player after any restart. A second release
        // after onPause is a no-op because player is already null.
        releasePlayer()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    open fun setPlaybackSource(url: String, exoPlayerview: SimpleExoPlayerView) {
        simpleExoPlayerView = exoPlayerview
        playbackUri = Uri.parse(url)
        // Hides ExoPlayer's on-screen playback controls.
        exoPlayerview.useController = false
        exoPlayerview.resizeMode = 3
    }

    open fun initializePlayer() {
        if (player == null) {
            val renderersFactory = DefaultRenderersFactory(this, null, 1)
            val trackSelectionFactory = AdaptiveTrackSelection.Factory(null)
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, PlayerLoadControl())
            // Routes Player.EventListener callbacks to this activity's overrides.
            player?.addListener(this)
            simpleExoPlayerView.player = player
            player?.playWhenReady = playWhenReady
            preparePlayback()
        }
    }

    fun preparePlayback() {
        // Asset URIs are only played when the file is bundled in the app's assets
        if (playbackUri.toString().isNotEmpty() && (!playbackUri.toString().startsWith("assets") || playbackUri.toString().substringAfter("assets:///", "") in resources.assets.list(""))) {
            simpleExoPlayerView.visibility = View.VISIBLE
            if (playbackUri.toString().startsWith("assets")) {
                player?.repeatMode = 2
                // Assets are read through a new PlayerDataSourceFactory built here, not through
                // the dataSourceFactory field.
                player?.prepare(ExtractorMediaSource(playbackUri, PlayerDataSourceFactory(this), DefaultExtractorsFactory(), handler, this))
            } else if (playbackUri.toString().toLowerCase().endsWith(".mp4")) {
                player?.repeatMode = 0
                player?.prepare(ExtractorMediaSource(playbackUri, DefaultDataSourceFactory(this, Util.getUserAgent(this, resources.getString(R.string.app_name))), DefaultExtractorsFactory(), handler, this))
            } else {
                player?.repeatMode = 0
                player?.prepare(ExtractorMediaSource(playbackUri, rtmpDataSourceFactory, DefaultExtractorsFactory(), handler, this))
            }
        } else {
            // The player stays created but is never prepared, so nothing plays until a later
            // preparePlayback call finds a usable URI.
            simpleExoPlayerView.visibility = View.GONE
        }
    }

    open fun releasePlayer() {
        // Does nothing when no player exists. Otherwise it saves playWhenReady before release and
        // clears both references so initializePlayer builds fresh ones.
        player?.let {
            playWhenReady = it.playWhenReady
            it.release()
            player = null
            trackSelector = null
        }
    }
}
