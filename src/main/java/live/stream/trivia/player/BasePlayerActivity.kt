package live.stream.trivia.player

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.google.android.exoplayer2.f_2
import com.google.android.exoplayer2.h.l
import com.google.android.exoplayer2.k.k
import com.google.android.exoplayer2.l.s
import com.google.android.exoplayer2.q
import com.google.android.exoplayer2.v
import com.google.android.exoplayer2.w
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import live.stream.thequk.R
import live.stream.trivia.ui.SubscriptionAwareActivity
import java.io.IOException

/**
 * Subclasses must call setPlaybackSource before onResume. initializePlayer reads the lateinit view
 * and URI and would throw if they are unset.
 */
abstract class BasePlayerActivity : SubscriptionAwareActivity(), com.google.android.exoplayer2.h.c_2.a_2, q.a_2 {

    private var player: v? = null
    lateinit var helper: PlayerDataSourceFactory
    private var trackSelector: com.google.android.exoplayer2.j.c_2? = null
    private val handler = Handler()
    private val bandwidthMeter = com.google.android.exoplayer2.d.a.b_2()
    private var playWhenReady = true
    lateinit var simpleExoPlayerView: SimpleExoPlayerView
    lateinit var playbackUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = PlayerDataSourceFactory(this)
    }

    override fun onResume() {
        super.onResume()
        // The null check in initializePlayer makes repeated resumes reuse the existing player.
        initializePlayer()
    }

    override fun a(source: l?, info: com.google.android.exoplayer2.j.g?) {}

    override fun a(playWhenReady: Boolean, state: Int) {}

    override fun a(error: com.google.android.exoplayer2.d_2?) {}

    override fun a(params: com.google.android.exoplayer2.p?) {}

    override fun a(timeline: w?, manifest: Any?) {}

    override fun a(i: Int) {}

    override fun a(isLoading: Boolean) {}

    override fun a(error: IOException?) {}

    override fun a() {}

    override fun onPause() {
        super.onPause()
        // Releases early only when the activity is finishing for good, not on rotation. onStop
        // releases in every case.
        if (!isChangingConfigurations && isFinishing) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    open fun setPlaybackSource(url: String, exoPlayerview: SimpleExoPlayerView) {
        simpleExoPlayerView = exoPlayerview
        playbackUri = Uri.parse(url)
        exoPlayerview.useController = false
        exoPlayerview.resizeMode = 3
    }

    open fun initializePlayer() {
        if (player == null) {
            val renderersFactory = com.google.android.exoplayer2.c_2(this, null, 1)
            val trackSelectionFactory = com.google.android.exoplayer2.j.a_2.a_3(null)
            trackSelector = com.google.android.exoplayer2.j.c_2(trackSelectionFactory)
            player = f_2.a(renderersFactory, trackSelector, PlayerLoadControl())
            player?.a(this)
            simpleExoPlayerView.player = player
            player?.a(playWhenReady)
            preparePlayback()
        }
    }

    fun preparePlayback() {
        // Asset URIs are only played when the file is bundled in the app's assets
        if (playbackUri.toString().isNotEmpty() && (!playbackUri.toString().startsWith("assets") || playbackUri.toString().substringAfter("assets:///", "") in resources.assets.list(""))) {
            simpleExoPlayerView.visibility = View.VISIBLE
            // Asset URIs, case-insensitive ".mp4" URIs and all other URIs each get their own data
            // source.
            if (playbackUri.toString().startsWith("assets")) {
                player?.a(2)
                player?.a(com.google.android.exoplayer2.h.c_2(playbackUri, PlayerDataSourceFactory(this), com.google.android.exoplayer2.e.c_2(), handler, this))
            } else if (playbackUri.toString().toLowerCase().endsWith(".mp4")) {
                player?.a(0)
                player?.a(com.google.android.exoplayer2.h.c_2(playbackUri, k(this, s.a(this, resources.getString(R.string.app_name))), com.google.android.exoplayer2.e.c_2(), handler, this))
            } else {
                player?.a(0)
                player?.a(com.google.android.exoplayer2.h.c_2(playbackUri, bandwidthMeter, com.google.android.exoplayer2.e.c_2(), handler, this))
            }
        } else {
            simpleExoPlayerView.visibility = View.GONE
        }
    }

    open fun releasePlayer() {
        player?.let {
            // This is stored in playWhenReady so the next initializePlayer passes it back to the
            // new player.
            playWhenReady = it.b()
            it.d()
            // Nulling lets the next initializePlayer build a fresh player.
            player = null
            trackSelector = null
        }
    }
}
