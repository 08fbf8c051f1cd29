/*
 * Plays a game's stream in the layout's SimpleExoPlayerView, with controls hidden and playback
 * starting as soon as the player is prepared. playStream stores the URI and game id and rebuilds
 * the player. onStart builds a player and onStop releases it. initializePlayer does nothing until
 * a URI and the view both exist and no player is held. So a playStream call made before the view
 * exists only stores the URI, and the next onStart plays it. Load errors reach the empty
 * onLoadError and are dropped.
 */
package live.stream.trivia.ui.player

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import live.stream.thequk.R
import live.stream.trivia.player.PlayerLoadControl
import java.io.IOException
import java.util.UUID

/**
 * Plays a game's stream in its own view. The player lives from onStart to onStop, so the host has
 * nothing to release.
 */
class PlayerFragment : Fragment(), ExtractorMediaSource.EventListener {

    /**
     * Null before a URI is known, between onStop and onStart, and after each releasePlayer;
     * initializePlayer builds a player only while this is null, so at most one player exists.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment;
     * ExtractorMediaSource posts its load events, such as onLoadError, through it.
     */
    private val handler = Handler()
    private var playbackUri: Uri? = null
    private var gameId: UUID? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    /**
     * A repeated call for the game already playing changes nothing.
     */
    fun playStream(uri: Uri, gameId: UUID) {
        // The URI is not compared: playStream(uriB, g1) after playStream(uriA, g1) keeps playing
        // uriA.
        if (this.gameId == gameId) return
        this.gameId = gameId
        playbackUri = uri
        // Release must come first because initializePlayer keeps any existing player; without it
        // the old stream would go on playing.
        releasePlayer()
        initializePlayer()
    }

    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    /**
     * Left empty, so a failed load shows nothing and triggers no retry here.
     */
    override fun onLoadError(error: IOException?) {}

    /**
     * Needs the view and a stream; an existing player is kept.
     */
    private fun initializePlayer() {
        val uri = playbackUri ?: return
        // Null before onCreateView has run; onStart calls this again once the view exists.
        val playerView = view?.findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView) ?: return
        if (player != null) return

        val context = requireContext()
        player = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(context, null, 1),
                DefaultTrackSelector(AdaptiveTrackSelection.Factory(null)), PlayerLoadControl())
        // Hides the playback controls, so the viewer cannot pause or seek the stream.
        playerView.useController = false
        playerView.player = player
        // Set before prepare so playback begins on its own once enough is buffered.
        player?.playWhenReady = true
        player?.prepare(ExtractorMediaSource(uri,
                DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name))),
                DefaultExtractorsFactory(), handler, this))
    }

    private fun releasePlayer() {
        player?.release()
        // A released player cannot be reused; clearing the field lets the next initializePlayer
        // build a new one.
        player = null
    }
}
