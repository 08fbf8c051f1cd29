/*
 * Shows the schedule of upcoming games next to a bundled lobby video and an optional native ad
 * header. The games arrive once from ScheduledGamesViewModel, are wrapped with a parsed DateTime
 * and sorted by date. They are then handed to GameListAdapter, which depends on that order to
 * decide where date headers go. When ad data arrives from NativeAdViewModel, the header ad is
 * filled on a later pass of the view's queue and faded as the app bar collapses, and images in its
 * media view slide and fade in.
 */
package live.stream.trivia.ui.schedule

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs
import live.stream.thequk.R
import live.stream.trivia.data.DateWrappedGame
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Resource
import live.stream.trivia.player.BasePlayerActivity
import live.stream.trivia.ui.game.ScheduledGamesViewModel
import live.stream.trivia.ui.ads.NativeAdViewModel
import org.joda.time.DateTime
import org.koin.androidx.viewmodel.ext.android.viewModel

class ScheduleActivity : BasePlayerActivity() {

    private val adsViewModel: NativeAdViewModel by viewModel()
    private val scheduledGamesViewModel: ScheduledGamesViewModel by viewModel()

    private lateinit var scheduleListRecyclerAdapter: GameListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        // These flags lay the content out as if the status bar were hidden, so the layout can draw
        // beneath it.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        val playerView = findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView)
        setPlaybackSource("assets:///lobby.mp4", playerView)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // An anonymous object is used so that this refers to the observer itself, which lets it
        // remove itself. Emissions whose data is null leave the observer in place until data
        // arrives.
        scheduledGamesViewModel.scheduledGamesLiveData.observe(this, object : Observer<Resource<List<GameResponse>>> {
            override fun onChanged(resource: Resource<List<GameResponse>>?) {
                resource?.data?.let {
                    // The schedule is shown once; later updates are ignored
                    scheduledGamesViewModel.scheduledGamesLiveData.removeObserver(this)
                    populateGames(it)
                }
            }
        })


        // When scheduleAdData is null, no observer is registered and the header ad keeps its
        // layout visibility.
        adsViewModel.scheduleAdData?.observe(this, NativeAdObserver())

    }

    /**
     * The adapter is only created here, after the first non-null game list arrives.
     */
    private fun populateGames(games: List<GameResponse>) {

        val gameDates = games.map { game ->
            DateWrappedGame(DateTime(game.scheduled), game)
        }

        // Sorting must come before building the adapter, because the adapter shows a date header
        // only when a row's local date differs from the row above it.
        val sortedGames = gameDates.sortedWith(DateComparator())

        scheduleListRecyclerAdapter = GameListAdapter(this, sortedGames)
        findViewById<RecyclerView>(R.id.gamesRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@ScheduleActivity)
            adapter = scheduleListRecyclerAdapter
        }
    }

    private class DateComparator : Comparator<DateWrappedGame> {
        override fun compare(o1: DateWrappedGame?, o2: DateWrappedGame?): Int {
            // compareValues puts a null date before any non-null one, so the order is ascending
            // with the earliest game first.
            return compareValues(o1?.date, o2?.date)
        }
    }

    private inner class NativeAdObserver : Observer<Resource<UnifiedNativeAd?>> {
        override fun onChanged(resource: Resource<UnifiedNativeAd?>?) {
            resource?.data?.let {
                findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarOffsetListener())
                // Posting defers setupHeaderAd to the ad view's message queue, so it runs after
                // the current pass rather than inside the LiveData callback.
                findViewById<UnifiedNativeAdView>(R.id.headerAd).post(HeaderAdPoster(it))
            }
        }

        inner class HeaderAdPoster(private val ad: UnifiedNativeAd) : Runnable {
            override fun run() {
                setupHeaderAd(ad)
            }
        }

        inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // verticalOffset runs from 0 to minus the scroll range. With a range of 400 and an
                // offset of -100, fade is 0.25 and the ad's alpha is 0.75. When fully collapsed,
                // the alpha is 0.
                val fade = (abs(verticalOffset).toFloat()) / appBarLayout.totalScrollRange
                findViewById<UnifiedNativeAdView>(R.id.headerAd).alpha = 1 - fade
            }
        }
    }

    private fun setupHeaderAd(ad: UnifiedNativeAd) {

        // The listener is attached before setNativeAd, so it can catch the image views the media
        // view adds when the ad is bound.
        findViewById<MediaView>(R.id.mediaView).setOnHierarchyChangeListener(ChildImageAnimator())

        findViewById<UnifiedNativeAdView>(R.id.headerAd).apply {
            visibility = View.VISIBLE
            mediaView = this@ScheduleActivity.findViewById<MediaView>(R.id.mediaView)
            setNativeAd(ad)
        }
    }

    /**
     * Every ImageView added to the media view starts transparent and 50 pixels lower. It then
     * animates up to its place and to full opacity over 1000 ms. Other child types and removals
     * are left alone.
     */
    private class ChildImageAnimator : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) {
            if (child is ImageView) {
                child.apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    alpha = 0f
                    translationY = 50f
                    animate().apply {
                        translationY(0f)
                        alpha(1f)
                        duration = 1000
                    }
                }
            }
        }

        override fun onChildViewRemoved(parent: View?, child: View?) {

        }
    }
}
