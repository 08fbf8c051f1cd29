/*
 * Checks lobby pieces one at a time: HomeFeedAdapter's card order for games, ads and loading,
 * ScheduledGamesRepository's request counting through a proxied ApiService, Resource's age test
 * against the Joda clock, and the reward split on a SeasonPagerAdapter page. Tests shift the Joda
 * clock with DateTimeUtils offsets, and tearDown puts it back on the system clock so the shift
 * does not leak into other tests.
 */
package live.stream.trivia.home

import android.os.Looper
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.lang.reflect.Proxy
import java.util.UUID
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.Category
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.LeaderboardEntry
import live.stream.trivia.data.Resource
import live.stream.trivia.data.Score
import live.stream.trivia.data.Season
import live.stream.trivia.data.repository.ScheduledGamesRepository
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.home.SeasonPagerAdapter
import live.stream.trivia.ui.home.adapter.CardType
import live.stream.trivia.ui.home.adapter.CardType.AD
import live.stream.trivia.ui.home.adapter.CardType.GAME
import live.stream.trivia.ui.home.adapter.CardType.LOADING
import live.stream.trivia.ui.home.adapter.CardType.NO_GAMES
import live.stream.trivia.ui.home.adapter.HomeFeedAdapter
import org.joda.time.DateTimeUtils
import org.joda.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the lobby rests on: its card list, the games list's rate limit, Resource's age, ties on a leaderboard. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }

    @After
    fun tearDown() = DateTimeUtils.setCurrentMillisSystem()


    /**
     * A random UUID per game keeps the adapter's item ids distinct. The only field a test varies
     * is the ad code.
     */
    private fun game(adCode: String? = null) =
            GameResponse(UUID.randomUUID(), "", 1.0, null, adCode, true, false, false, null, 0L, null, null)

    @Test
    fun homeFeedCardsFollowTheGamesAndTheirAds() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val adapter = HomeFeedAdapter(home, 100)
        // View types are read back as CardType ordinals, so this relies on the adapter returning
        // each card's enum ordinal.
        fun cards() = (0 until adapter.itemCount).map { CardType.values()[adapter.getItemViewType(it)] }
        adapter.setSecondAd(Resource.success(UnifiedNativeAd()))
        assertEquals(listOf(LOADING), cards()) // nothing but the loading card before the first list
        adapter.setGames(listOf())
        // An empty list gives the no-games card, followed by the second ad loaded above.
        assertEquals(listOf(NO_GAMES, AD), cards())

        adapter.setSecondAd(Resource.loading(null))
        adapter.setGames(listOf(game(), game("a"), game("b"), game("c")))
        adapter.setAds(mapOf("a" to Resource.success(UnifiedNativeAd()), "b" to Resource.error("failed", null)))
        // the second ad still loading, "a" loaded, "b" failed (the game shows), "c" not asked yet
        assertEquals(listOf(GAME, LOADING, AD, GAME, LOADING), cards())
        // Each of the five cards has its own item id, including the two loading cards.
        assertEquals(5, (0 until 5).map { adapter.getItemId(it) }.toSet().size)

        adapter.setSecondAd(Resource.error("failed", null))
        adapter.setGames(List(12) { game() })
        // With the second ad failed, twelve games yield ten game cards and no ad card, so the card
        // list stops at ten.
        assertEquals(List(10) { GAME }, cards())
    }

    @Test
    fun gamesAreRequestedOnceInFlightAndOncePerRateLimit() {
        var requests = 0
        // The proxy counts getGames calls and passes every call on to the app's ApiService.
        // orEmpty covers reflection passing null args for methods with no parameters.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
            if (method.name == "getGames") requests++
            method.invoke(QApp.apiService, *args.orEmpty())
        } as ApiService
        // With no one signed in, getScheduledGames makes no request and its LiveData holds
        // nothing.
        assertNull(ScheduledGamesRepository(api).getScheduledGames().value) // signed out: no request
        assertEquals(0, requests)

        TestHost.signIn("alice")
        val repository = ScheduledGamesRepository(api)
        val games = repository.getScheduledGames()
        // The clock is moved 11 s on, so the single request counted below is held to one by the
        // request already in flight.
        DateTimeUtils.setCurrentMillisOffset(11_000)
        repository.loadScheduledGames() // one is in flight
        assertTrue(waitFor { games.value!!.isSuccess })
        assertEquals(1, requests)
        repository.loadScheduledGames() // within REQUEST_RATE_LIMIT
        assertTrue(games.value!!.isSuccess)

        DateTimeUtils.setCurrentMillisOffset(22_000)
        // The expired token makes the next request fail with INVALID_TOKEN, while the five games
        // already loaded stay in the Resource.
        UserSession.accessToken = "expired"
        repository.loadScheduledGames()
        assertEquals(5, games.value!!.data!!.size) // the list stays while loading and after the error
        assertTrue(waitFor { games.value!!.isError })
        // Moving 11 s further lets a second request through.
        assertEquals(2, requests)
        assertEquals(5, games.value!!.data!!.size)
        assertEquals("INVALID_TOKEN", games.value!!.errorCode)
    }

    @Test
    fun resourcesAgeAndErrorsKeepOnlyApiDetails() {
        val resource = Resource.success(1)
        assertFalse(resource.isOlderThan(Duration.standardSeconds(10)))
        DateTimeUtils.setCurrentMillisOffset(11_000)
        // At an 11 s offset a resource made at offset 0 is older than 10 s but not older than 12
        // s.
        assertTrue(resource.isOlderThan(Duration.standardSeconds(10)))
        assertFalse(resource.isOlderThan(Duration.standardSeconds(12)))
        // A plain exception's message is not passed on: the error text falls back to "Unknown
        // Error".
        assertEquals("Unknown Error", Resource.error<Int>(IllegalStateException("boom")).errorMessage)
    }

    @Test
    fun tiedLeadersShareTheCategoryReward() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        UserSession.username = "amy"
        val board = listOf(LeaderboardEntry("amy", 90, null), LeaderboardEntry("ben", 90, null), LeaderboardEntry("cat", 40, null))
        val category = Category("c1", "GEN", "General", "", 100.0, board)
        // Amy and ben tie at 90 for a 100.0 reward, so each tied leader gets half, and cat, at 40,
        // gets none.
        val page = SeasonPagerAdapter(home.supportFragmentManager, Season("s", "S", 0L, 0L, true), listOf(category),
                listOf(Score("c1", 90))).getItem(0)
        // commitNow attaches the page at once, so its view can be read on the next line.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        assertEquals("£50.00", page.requireView().findViewById<TextView>(R.id.mymoney).text)
        val rows = page.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter!!
        // Holders are created and bound by hand for each of the three rows, without waiting for a
        // layout pass.
        val money = (0 until 3).map { i ->
            rows.createViewHolder(home.window.decorView as android.view.ViewGroup, 0).also { rows.bindViewHolder(it, i) }
                    .itemView.findViewById<TextView>(R.id.money).text.toString()
        }
        assertEquals(listOf("£50.00", "£50.00", ""), money)
    }
}
