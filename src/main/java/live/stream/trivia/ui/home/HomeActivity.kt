/*
 * Runs the home lobby screen: a looping lobby video, the user's balance and hearts, a carousel of
 * scheduled games with native ads, and a sliding leaderboard panel. HomePresenter does the loading
 * and reports back through the HomeView callbacks. Three Koin view models feed LiveData for
 * notifications, scheduled games and ads. Each resume reloads season scores, and showScores must
 * store them before the season pager is built. When the first scheduled game is active and
 * eligible, the screen enters it automatically. The gameLaunching and enteredGame flags stop it
 * from being entered twice.
 */
package live.stream.trivia.ui.home

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import java.math.BigDecimal

import kotlinx.android.synthetic.main.activity_home.*

import live.stream.thequk.R
import live.stream.trivia.BuildConfig
import live.stream.trivia.analytics.AppAnalytics
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Resource
import live.stream.trivia.data.Score
import live.stream.trivia.data.Season
import live.stream.trivia.data.User
import live.stream.trivia.data.Category
import live.stream.trivia.player.BasePlayerActivity
import live.stream.trivia.session.UserSession
import live.stream.trivia.ui.ads.NativeAdViewModel
import live.stream.trivia.ui.cashout.CashoutActivity
import live.stream.trivia.ui.feed.FeedActivity
import live.stream.trivia.ui.feed.FeedViewModel
import live.stream.trivia.ui.game.GameActivity
import live.stream.trivia.ui.game.ScheduledGamesViewModel
import live.stream.trivia.ui.help.FaqActivity
import live.stream.trivia.ui.help.TutorialActivity
import live.stream.trivia.ui.home.adapter.HomeFeedAdapter
import live.stream.trivia.ui.login.LoginActivity
import live.stream.trivia.ui.referral.ReferralActivity
import live.stream.trivia.ui.schedule.ScheduleActivity
import live.stream.trivia.ui.subscription.SubscriptionActivity
import live.stream.trivia.util.PriceFormatter
import live.stream.trivia.util.dpToPx

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements HomeView so the presenter can push scores, seasons, the user and a chosen game back
 * into this screen.
 */
class HomeActivity : BasePlayerActivity(),
        HomeView {
    private lateinit var pagerAdapter: SeasonPagerAdapter
    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var scheduleAdapter: HomeFeedAdapter

    /**
     * Null until the first showScores call; showSeason passes it to the pager adapter with a
     * non-null assertion.
     */
    private var scores : List<Score>? = null

    /**
     * Guards against launching a game twice while a launch is in progress; onResume clears it.
     */
    private var gameLaunching = false

    /**
     * Set once showGame launches a game and kept across recreation through the saved instance
     * state, so the first game is not auto-entered again.
     */
    private var enteredGame = false

    /**
     * The presenter is built during field initialisation with this activity as its view and is
     * disposed in onDestroy.
     */
    private val presenter = HomePresenter(this)

    private val adsViewModel: NativeAdViewModel by viewModel()

    private val feedViewModel: FeedViewModel by viewModel()

    private val scheduledGamesViewModel: ScheduledGamesViewModel by viewModel()

    /**
     * True on first resume and again after a game returns result code 1; the next resume then
     * reloads the user instead of only refreshing hearts.
     */
    private var reloadOnResume = true
    /**
     * Ad resources keyed by ad code; the whole map is handed to the adapter each time one entry
     * arrives.
     */
    private var adResources: MutableMap<String, Resource<UnifiedNativeAd?>> = mutableMapOf()

    /**
     * The panel slide listener loads season scores only while this is true and then clears it, so
     * each pending refresh triggers one load.
     */
    var refreshPending = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)

        // enable full screen
        window.decorView.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        setPlaybackSource("assets:///lobby.mp4", findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView))

        //load for count
        feedViewModel.loadFeed()

        // put saved username
        val savedUsername = UserSession.username
        if (savedUsername != null) {
            username.text = savedUsername
        }

        balance.text = PriceFormatter.formatFull(UserSession.balance)

        setHeartCount(UserSession.heartPieces)

        AppAnalytics.homeViewed()

        presenter.registerDevice()

        // System display width minus 32dp gives the description width for the adapter; for
        // example, 1080px at density 3 gives 1080 - 96 = 984.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val descriptionWidth = screenWidth - dpToPx(32f, this)
        scheduleAdapter = HomeFeedAdapter(this, descriptionWidth.toInt())
        gamesRecyclerView.adapter = scheduleAdapter
        gamesRecyclerView.setOffscreenItems(1)
        gamesRecyclerView.setItemTransformer(
                ScaleTransformer.Builder()
                        .setMinScale(0.95f)
                        .build())

        val options = RequestOptions()
                .dontAnimate()
                .centerCrop()
                .placeholder(R.drawable.profile_photo_placeholder)
                .error(R.drawable.profile_photo_placeholder)
        Glide.with(this)
                .load(UserSession.profilePhotoUrl)
                .apply(options)
                .into(profilePhoto)

        // The badge is hidden when the unread count is null, zero or negative.
        feedViewModel.unreadNotificationCount.observe(this, Observer {
            notificationBadge.apply {
                visibility = if ((it ?: 0) <= 0) View.GONE else View.VISIBLE
            }
        })

        // On ERROR, an empty list is shown only when no cached data came with the error, so stale
        // games stay visible; states other than ERROR and SUCCESS change nothing.
        scheduledGamesViewModel.scheduledGamesLiveData.observe(this, Observer {
            when(it?.status) {
                Resource.Companion.Status.ERROR -> {
                    if (it.data == null) showGames(listOf())
                }
                Resource.Companion.Status.SUCCESS -> {
                    showGames(it.data ?: listOf())
                }
                else -> {}
            }
        })

        adsViewModel.secondCardAdData?.observe(this, Observer {
            if (it != null) {
                scheduleAdapter.setSecondAd(it)
            }
        })

        profilePhoto.setOnClickListener {
            val menu = PopupMenu(this, profilePhoto)
            menu.menuInflater.inflate(R.menu.menu_help, menu.menu)
            //set menu count
            val notificationCount = feedViewModel.unreadNotificationCount.value
            if ((notificationCount ?: 0) > 0) {
                // The number in the menu title is capped at 10, so 15 unread notifications show as
                // 10.
                val badgeCount = Math.min(notificationCount!!, 10).toString()
                menu.menu.findItem(R.id.notifications)?.title = getString(R.string.notifications_with_number, badgeCount)
            }
            // Each tap inflates a new popup. The listener reports every item as handled, including
            // ids that no branch matches.
            menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                when(menuItem.itemId) {
                    R.id.faq -> {
                        //if faq string resource exists, open it up
                        if (resources.getString(R.string.faq_link).isNotEmpty()) {
                            openUrl(R.string.faq_link)
                        } else {
                            startActivity(Intent(this, FaqActivity::class.java))
                        }
                    }
                    R.id.game_rules -> {
                        openUrl(R.string.game_rules_link)
                    }
                    R.id.refer_a_friend -> {
                        openReferral()
                    }
                    R.id.notifications -> {
                        startActivity(Intent(this, FeedActivity::class.java))
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                    }
                    R.id.tutorial -> {
                        startActivity(Intent(this, TutorialActivity::class.java))
                    }
                    R.id.logout -> {
                        logout()
                    }
                    R.id.terms_of_use -> {
                        openUrl(R.string.tos_link)
                    }
                    R.id.privacy_policy -> {
                        openUrl(R.string.privacy_policy_link)
                    }
                }
                true
            }
            menu.show()
        }

        balanceLayout.setOnClickListener {
            // A zero balance (at any scale) shows the minimum-cashout dialog. Otherwise a
            // non-negative balance opens cashout and a negative one shows the dialog.
            if (UserSession.balance.signum() == 0) {
                showMinimumCashoutDialog()
            } else if (UserSession.balance >= BigDecimal(0)) {
                openCashout()
            } else {
                showMinimumCashoutDialog()
            }
        }

        heartsLayout.setOnClickListener {
            routeReferralOrSubscription()
        }

        // A missing bundle or key means no game has been entered yet.
        enteredGame = savedInstanceState?.getBoolean(KEY_ENTERED_GAME, false) ?: false

        if (BuildConfig.LEADERBOARD_HELP_ENABLED) {
            faqHelpButton.visibility = View.VISIBLE
            faqHelpButton.setOnClickListener {
                showLeaderboardInfoDialog()
            }
        } else {
            faqHelpButton.visibility = View.GONE
        }

        // Touch dragging stays off while the panel rests and is switched on only during a slide,
        // so swipeText is the way to open or close it.
        leaderboardPanel.setTouchEnabled(false)
        swipeText.setOnClickListener {
            if (leaderboardPanel.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                leaderboardPanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                swipeText.text = getString(R.string.view_the_leaderboard)
            } else if (leaderboardPanel.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                leaderboardPanel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                swipeText.text = getString(R.string.go_to_lobby)
                AppAnalytics.leaderboardOpened()
            }
        }
        leaderboardPanel.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                leaderboardPanel.setTouchEnabled(true)
                // The first slide after refreshPending is set reloads season scores; later slides
                // reuse what was loaded.
                if (refreshPending){
                    presenter.loadSeasonScores()
                    refreshPending = false
                }
                topLayout.apply {
                    // The top layout fades out as the panel opens: at slideOffset 0.25 its alpha
                    // is 0.75, and the help button's alpha is 0.25.
                    alpha = 1-slideOffset
                }

                if (BuildConfig.LEADERBOARD_HELP_ENABLED) {
                    faqHelpButton.alpha = slideOffset
                }
            }

            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {

                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    swipeText.text = getString(R.string.view_the_leaderboard)
                    leaderboardPanel.setTouchEnabled(false)
                }
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    faqHelpButton.visibility = View.VISIBLE
                    // Shows the info dialog automatically only while the session flag is set;
                    // showLeaderboardInfoDialog clears that flag, so it appears once.
                    if (UserSession.showLeaderboardInfo) {
                        showLeaderboardInfoDialog()
                    }
                    swipeText.text = getString(R.string.go_to_lobby)
                    leaderboardPanel.setTouchEnabled(false)
                }
            }
        })

    }

    /**
     * Does nothing unless leaderboard help is enabled. It also clears the session flag, so opening
     * it from the help button prevents the automatic showing later.
     */
    fun showLeaderboardInfoDialog() {
        if (BuildConfig.LEADERBOARD_HELP_ENABLED) {
            UserSession.showLeaderboardInfo = false
            val builder = AlertDialog.Builder(this)
            val dialogView = layoutInflater.inflate(R.layout.seasonal_leaderboard_info_dialog, null)
            builder.setView(dialogView)
            val seasonCompleteButton = dialogView.findViewById<Button>(R.id.button2)
            val seasonCompletePhotoView = dialogView.findViewById<ImageView>(R.id.profilePhoto)
            val dialog = builder.create()
            val seasonCompleteOption = RequestOptions()
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.profile_photo_placeholder)
                    .error(R.drawable.profile_photo_placeholder)
            Glide.with(this)
                    .load(UserSession.profilePhotoUrl)
                    .apply(seasonCompleteOption)
                    .into(seasonCompletePhotoView)
            dialog.show()
            seasonCompleteButton.setOnClickListener { dialog.dismiss() }
        }
    }

    /**
     * Scores must be stored before loadSeasons runs, because showSeason reads them with a non-null
     * assertion.
     */
    override fun showScores(scores: List<Score>) {
        this.scores = scores
        presenter.loadSeasons()
    }

    /**
     * Replaces the pager adapter and tab adapter on each call, so every score reload rebuilds the
     * leaderboard pages.
     */
    override fun showSeason(season: Season, categories: List<Category>) {
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        pagerAdapter = SeasonPagerAdapter(supportFragmentManager, season, categories, scores!!)
        vPager.adapter = pagerAdapter

        recyclerTabLayout.setUpWithAdapter(LeaderboardTabAdapter(vPager))

        recyclerTabLayout.setIndicatorColor(Color.WHITE)
    }

    /**
     * Every resume starts the chain: loadSeasonScores, then showScores, then loadSeasons. A resume
     * also clears gameLaunching so the user can pick a game again after returning.
     */
    override fun onResume() {
        super.onResume()
        gameLaunching = false
        presenter.loadSeasonScores()

        if (reloadOnResume) {
            reloadOnResume = false
            presenter.loadUser()
        } else {
            setHeartCount(UserSession.heartPieces)
        }

    }

    /**
     * Saves enteredGame so that a recreated activity does not auto-launch the first game again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_ENTERED_GAME, enteredGame)

    }

    /**
     * Back first collapses an expanded leaderboard; only a collapsed or moving panel lets the
     * activity handle back normally.
     */
    override fun onBackPressed() {
        if (leaderboardPanel.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            leaderboardPanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Disposes the presenter after the activity is torn down so that it stops delivering results
     * to this view.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 100 matches the one used in showGame. Result code 1 from that game marks
        // the user for reloading on the next resume.
        if (requestCode == 100 && resultCode == 1) {
            reloadOnResume = true
        }
    }

    /**
     * Entry point for manual game selection, such as from the feed adapter. The call is dropped
     * while another launch is pending.
     */
    fun startGameIfReady(newGameDetail: GameResponse) {
        if (!gameLaunching) {
            gameLaunching = true
            presenter.onGameSelected(newGameDetail)
        }
    }

    /**
     * Starts ad loads, fills the carousel, and then either shows the tutorial on first run or
     * auto-enters the first game.
     */
    private fun showGames(games: List<GameResponse>) {

        // get ad codes, and load
        games.filter { it.adCode != null && !adResources.containsKey(it.adCode) }
                .mapTo(mutableSetOf()) { it.adCode }
                .forEach { adCode ->
                    if (adCode != null) {
                        adsViewModel.getAdByCode(adCode).observe(this, Observer {
                            if (it != null) {
                                adResources.put(adCode, it)
                                scheduleAdapter.setAds(adResources)
                            }
                        })
                    }
                }

        scheduleAdapter.setGames(games)

        if (games.isEmpty()) {
            viewSchedule.visibility = View.GONE
            showTutorialIfFirstRun()
            return
        }

        val gameResponse = games.first()

        // A null eligible flag counts as eligible. A subscriber-only game needs an active
        // subscription. No game may have been entered yet in this activity's saved state.
        val gameEligible = gameResponse.eligible != false
                && (gameResponse.subscriberOnly != true || UserSession.isSubscribed)
                && !enteredGame

        // When the first game is not live, only the first-run tutorial may open. When it is live
        // but not eligible, nothing launches.
        if (!gameResponse.active) {
            showTutorialIfFirstRun()
        } else if (gameEligible) {
            // Sets gameLaunching directly instead of going through startGameIfReady, so this
            // launch happens even if the flag is already set.
            gameLaunching = true
            presenter.onGameSelected(gameResponse)
        }

        viewSchedule.visibility = View.VISIBLE
        viewSchedule.setOnClickListener {
            AppAnalytics.scheduleOpened()
            val scheduleIntent = Intent(this, ScheduleActivity::class.java)
            startActivity(scheduleIntent)
        }
    }

    /**
     * The session flag is cleared before the tutorial starts, so it opens at most once across
     * runs.
     */
    private fun showTutorialIfFirstRun() {
        if (UserSession.isFirstRun) {
            UserSession.isFirstRun = false
            startActivity(Intent(this, TutorialActivity::class.java))
        }
    }

    /**
     * Marks enteredGame before launching, counts the game, and records its id as the last game. It
     * then starts GameActivity with request code 100, which onActivityResult checks.
     */
    override fun showGame(gameResponse: GameResponse) {
        UserSession.gameCount = UserSession.gameCount + 1
        AppAnalytics.gameEntered(gameResponse.id,
                gameResponse.theme?.displayName,
                gameResponse.scheduled)
        enteredGame = true
        val intent = Intent(this, GameActivity::class.java)
        intent.putExtra("KEY_GAME", gameResponse)
        UserSession.lastGameId = gameResponse.id
        startActivityForResult(intent, 100)
    }

    override fun showUser(user: User) {
        balance.text = PriceFormatter.formatFull(user.balance)
        setHeartCount(user.heartPieceCount)
    }

    /**
     * Integer division by four: 7 pieces show as 1, and 3 pieces show as 0.
     */
    fun setHeartCount(heartPieceCount: Int) {
        hearts.text = (heartPieceCount/4).toString()
    }

    /**
     * Clears the session before opening login. finishAffinity then closes this task's activities
     * so that back cannot return to the home screen.
     */
    fun logout() {
        UserSession.clear()
        AppAnalytics.loggedOut()
        startActivity(Intent(this, LoginActivity::class.java))
        finishAffinity()
    }

    fun showMinimumCashoutDialog() {
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.minimum_cashout_dialog_title))
                .setMessage(resources.getString(R.string.minimum_cashout_message))
                .setPositiveButton(resources.getString(R.string.dismiss), null)
                .create()
                .show()
    }

    fun openCashout() {
        val cashoutIntent = Intent(this, CashoutActivity::class.java)
        startActivity(cashoutIntent)
    }

    /**
     * Subscribers, and every user when subscriptions are disabled in the build, go to referral;
     * the rest go to the subscription screen.
     */
    private fun routeReferralOrSubscription() {
        if (UserSession.isSubscribed || !BuildConfig.ENABLE_SUBSCRIPTION) {
            openReferral()
        } else {
            openSubscription()
        }
    }

    private fun openReferral() {
        AppAnalytics.referralOpened()
        val referralIntent = Intent(this, ReferralActivity::class.java)
        startActivity(referralIntent)
    }

    private fun openSubscription() {
        val subscriptionIntent = Intent(this, SubscriptionActivity::class.java)
        startActivity(subscriptionIntent)
    }

    /**
     * Opens the URL stored in the string resource with any app that handles ACTION_VIEW.
     */
    private fun openUrl(resId: Int) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(resId))))
    }

    companion object {
        private const val KEY_ENTERED_GAME = "KEY_ENTERED_GAME"
    }
}
