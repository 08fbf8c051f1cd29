package live.stream.trivia.ui.feed

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import kotlinx.android.synthetic.main.activity_feed.*
import live.stream.thequk.R
import live.stream.trivia.data.FeedItem
import live.stream.trivia.player.BasePlayerActivity
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class FeedActivity : BasePlayerActivity(), FeedRecyclerAdapter.ItemClickListener {

  private val feedViewModel by viewModel<FeedViewModel>()
  private val feedRecyclerAdapter: FeedRecyclerAdapter by inject { parametersOf(this, this) }
  private val linearLayoutManager: LinearLayoutManager by inject { parametersOf(this) }
  /**
   * Null opens the full feed. When a grouped row is tapped, onItemSelected starts another
   * FeedActivity with this extra set to that row's id.
   */
  private val itemId: String? by lazy { intent.getStringExtra("FEED_ITEM_ID_KEY") }

  @SuppressLint("InlinedApi")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_feed)

    // lay out behind the status bar
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

    val exoPlayerView: SimpleExoPlayerView = findViewById(R.id.simpleExoPlayerView)
    setPlaybackSource(
        "assets:///lobby.mp4",
        exoPlayerView
    )

    toolbar.setNavigationOnClickListener { onBackPressed() }
    // With an item id this screen shows one notification's details, not the whole feed.
    if (hasItemId()) toolbar.title = "Notification Details"

    feedViewModel.loadFeed(itemId)

    // set up pull to refresh
    refreshLayout.setOnRefreshListener {
      // The swipe spinner is cleared at once; the progress view driven by isLoading shows loading
      // instead.
      refreshLayout.isRefreshing = false
      feedViewModel.loadFeed(itemId, forceRefresh = true)
    }

    // set up RecyclerView
    feedRecyclerView.layoutManager = linearLayoutManager
    feedRecyclerView.adapter = feedRecyclerAdapter

    // subscribe to FeedViewModel
    feedViewModel.items.observe(this, Observer { feedItems ->
      feedItems?.let { showFeedItems(it) }
    })
    feedViewModel.errorMessage.observe(this, Observer { errorMessage ->
      // if we already have items, the error isn't a big deal and we will simply suppress it
      errorMessage?.let {
        // A null or empty item list counts as not loaded, so the error still shows then.
        if (!hasLoadedItems()) showError(errorMessage)
      }
    })
    feedViewModel.isLoading.observe(this, Observer { isLoading ->
      progress.visibility = if (isLoading == true) View.VISIBLE else View.INVISIBLE
    })
    // A null count is treated as zero, so nothing is marked read.
    feedViewModel.unreadNotificationCount.observe(this, Observer {feedCount ->
      if ((feedCount ?: 0) > 0){
        // defaulting to zero results in non-nullable value
        // user has unread messages - mark as read
        feedViewModel.markAllRead()
      }
    })

    // set up infinity scroll
    feedRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      // This fires on every downward scroll event while the list is at its end, so loadMore() can
      // be called several times in a row.
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // We want to LoadMore when we're "dy > 0" - that is, scrolling DOWNWARD
        // If dy == or < 0, then we're scrolling UPWARD and should not LoadMore!
        if (dy > 0) {
          // The .canScrollVertically(1) indicates if we can scroll vertically toward the bottom
          // (that is, it's not at the end [read: returns false]).
          if (!recyclerView.canScrollVertically(+1)) {
            // User has scrolled to the last item and scrolling down - load more!
            feedViewModel.loadMore()
          }
        }
      }
    })
  }

  private fun hasItemId() = itemId != null

  private fun showFeedItems(feedItems: List<FeedItem>) {
    // Every delivery of items marks all as read, not only the first one.
    feedViewModel.markAllRead()
    error.visibility = View.GONE
    feedRecyclerView.visibility = View.VISIBLE

    // The list is replaced wholesale and every row is rebound.
    feedRecyclerAdapter.items = feedItems
    feedRecyclerAdapter.notifyDataSetChanged()
  }

  /**
   * A null message hides the error and shows the list again.
   */
  private fun showError(errorMessage: String?) {
    error.text = errorMessage ?: ""
    error.visibility = if (errorMessage != null) View.VISIBLE else View.GONE
    feedRecyclerView.visibility = if (errorMessage != null) View.GONE else View.VISIBLE
  }

  private fun hasLoadedItems() = feedViewModel.items.value?.isNotEmpty() == true

  /**
   * These animations reverse the ones used when this screen was opened from onItemSelected.
   */
  override fun onBackPressed() {
    super.onBackPressed() // finishes activity
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
  }

  override fun onItemSelected(itemId: String) {
    val intent = Intent(this, FeedActivity::class.java)
    intent.putExtra("FEED_ITEM_ID_KEY", itemId)
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
  }
}
