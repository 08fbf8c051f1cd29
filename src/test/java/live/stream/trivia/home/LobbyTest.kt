/*
 * Robolectric tests that drive HomeActivity against StubServer. Each test signs a user in through
 * TestHost, builds the activity, and polls with waitFor until the asynchronous loads land. It then
 * checks the views, UserSession and the intents the activity started. The card helpers read the
 * lobby's RecyclerView adapter directly: cards turns view types into CardType values, and card
 * binds a single position into a detached view.
 */
package live.stream.trivia.home

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.data.GameResponse
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.cashout.CashoutActivity
import live.stream.trivia.ui.game.GameActivity
import live.stream.trivia.ui.help.TutorialActivity
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.home.adapter.CardType
import live.stream.trivia.ui.subscription.SubscriberOnlyDialogFragment
import live.stream.trivia.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 4: the lobby (HomeActivity + HomePresenter) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    /**
     * Runs before each test, so every test starts the host and finds StubServer's users and games
     * reset.
     */
    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }


    /**
     * Returns the text as a String, so assertEquals can compare it with plain literals even when
     * the view holds a styled CharSequence.
     */
    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Uses each position's view type as an ordinal into CardType.values(), so it relies on the
     * adapter's view type numbers following the enum order. The !! fails the test if no adapter is
     * set yet.
     */
    private fun HomeActivity.cards() = findViewById<RecyclerView>(R.id.gamesRecyclerView).adapter!!
            .let { a -> (0 until a.itemCount).map { CardType.values()[a.getItemViewType(it)] } }

    /** Binds card [position] through the lobby's adapter, as the list does when it shows it. */
    private fun HomeActivity.card(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.gamesRecyclerView)
        val adapter = list.adapter!!
        // createViewHolder and bindViewHolder are the adapter's public entry points; the holder
        // they give back is not attached to the list.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    // live, second-card ad, the +2h game's ad, subscriber-only, +49h, +97h
    private val cards = listOf(CardType.GAME, CardType.AD, CardType.AD, CardType.GAME, CardType.GAME, CardType.GAME)

    @Test
    fun lobbyShowsUserAndGameCardsAndOpensTheLiveGame() {
        // Gives the device an ANDROID_ID before the lobby starts, so a device is available for the
        // registration checked below, where alice ends up with exactly one device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        TestHost.signIn("alice")
        StubServer.setHeartPieces("alice", 13) // the server now holds more than the session
        // setup() moves the activity through create, start and resume, which starts the lobby's
        // loads.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("alice", home.text(R.id.username))
        assertEquals("£42.50", home.text(R.id.balance))
        // waitFor reports whether its condition came true, so it sits inside assertTrue. The
        // hearts view follows the server's 13 pieces rather than the session's older value, and
        // UserSession is then updated to 13.
        assertTrue(waitFor { home.text(R.id.hearts) == "3" })
        assertEquals(13, UserSession.heartPieces)
        assertFalse(UserSession.shouldRegisterDevice)
        assertEquals(1, StubServer.user("alice")!!.devices.size)

        // Waits without asserting, so that the next assertEquals prints the actual card list if
        // the two differ.
        waitFor { home.cards() == cards }
        assertEquals(cards, home.cards())
        home.card(0).let {
            assertEquals("Game Live Now!", it.findViewById<TextView>(R.id.timeTextView).text)
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.joinGame).visibility)
        }
        home.card(3).let {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.premiumTextView).visibility)
            assertEquals("£500 prize\nand\nGold members only", it.findViewById<TextView>(R.id.prizeTextView).text)
            // Clicking the subscriber-only card is expected to open SubscriberOnlyDialogFragment
            // rather than start the game.
            it.findViewById<View>(R.id.container).performClick()
        }
        // Idles the main looper so the fragment transaction commits before the fragment list is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.supportFragmentManager.fragments.any { it is SubscriberOnlyDialogFragment })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.viewSchedule).visibility)

        // the live game, eligible, opens by itself
        val game = shadowOf(home).nextStartedActivityForResult
        // The lobby started the live game by itself during setup, for result with request code
        // 100, with the GameResponse parcelled under KEY_GAME. Reading it here takes it off the
        // queue, so the later nextStartedActivity calls see only what the clicks start.
        assertEquals(GameActivity::class.java.name, game.intent.component!!.className)
        assertEquals(StubServer.liveGameId, game.intent.getParcelableExtra<GameResponse>("KEY_GAME")!!.id.toString())
        assertEquals(100, game.requestCode)

        // The balance area opens CashoutActivity for alice and the hearts area opens
        // SubscriptionActivity, one started activity per click.
        home.findViewById<View>(R.id.balanceLayout).performClick()
        assertEquals(CashoutActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.heartsLayout).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * bob gets the same card order, but the +49h card is locked behind a games-played count with
     * its join button gone. Clicking his balance shows the minimum-cashout dialog.
     */
    @Test
    fun lobbyShowsIneligibleGamesAndTheMinimumCashout() {
        TestHost.signIn("bob")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.cards() == cards }
        assertEquals(cards, home.cards())
        assertEquals("Play 5 games to unlock this one", home.card(4).findViewById<TextView>(R.id.timeTextView).text)
        assertEquals(View.GONE, home.card(4).findViewById<View>(R.id.joinGame).visibility)
        home.findViewById<View>(R.id.balanceLayout).performClick()
        // Reads the newest dialog's message through the platform android.R.id.message id that
        // AlertDialog uses.
        assertEquals(home.getString(R.string.minimum_cashout_message),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    /**
     * With every call refused, the lobby falls back to a NO_GAMES card plus an AD and hides the
     * schedule link. The balance still comes from the session, and the tutorial opens because
     * there is no game to open.
     */
    @Test
    fun lobbyWithoutGamesShowsTheNoGamesCard() {
        TestHost.signIn("alice")
        UserSession.accessToken = "expired" // every call is refused
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(waitFor { home.cards() == listOf(CardType.NO_GAMES, CardType.AD) })
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewSchedule).visibility)
        assertEquals("£42.50", home.text(R.id.balance))
        // no game to open: the first run's tutorial shows instead
        assertEquals(TutorialActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
