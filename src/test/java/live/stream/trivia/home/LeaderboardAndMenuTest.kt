/*
 * Signs a seeded user into HomeActivity, drops the live-game launch the lobby makes by itself,
 * then works the leaderboard pager and the profile popup menu. Each menu entry is picked by
 * calling the popup's click listener directly and reading the intent the activity started next.
 * Every pick therefore consumes one started intent, in order.
 */
package live.stream.trivia.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.feed.FeedActivity
import live.stream.trivia.ui.help.FaqActivity
import live.stream.trivia.ui.help.TutorialActivity
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.home.LeaderboardFragment
import live.stream.trivia.ui.login.LoginActivity
import live.stream.trivia.ui.referral.ReferralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Jobs 5 and 6: the lobby's leaderboard panel and its profile menu. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardAndMenuTest {
    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }


    /**
     * Reads a child TextView's text as a String, so it can be compared with plain strings.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The lobby of [username], with the screens it started so far (the live game) taken off. */
    private fun lobby(username: String): HomeActivity {
        TestHost.signIn(username)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // nextStartedActivity takes the intent off the list as it reads it, so this wait uses up
        // the live-game launch and leaves later checks with only the intents the test causes.
        waitFor { shadowOf(home).nextStartedActivity != null }
        return home
    }

    @Test
    fun leaderboardShowsAPagePerCategoryWithTheUsersShare() {
        val home = lobby("erin")
        val pager = home.findViewById<ViewPager>(R.id.vPager)
        // The pager's adapter is set only once the categories have loaded, so the test waits for
        // it.
        assertTrue(waitFor { pager.adapter != null })
        val pages = pager.adapter!!
        assertEquals(listOf("General Knowledge", "Science", "History", "Sport"), (0 until pages.count).map { pages.getPageTitle(it) })
        // The tab strip has one tab for each of the four category pages.
        assertEquals(4, home.findViewById<RecyclerView>(R.id.recyclerTabLayout).adapter!!.itemCount)

        home.findViewById<View>(R.id.swipeText).performClick()
        assertTrue(waitFor { home.supportFragmentManager.fragments.any { it is LeaderboardFragment && it.view != null } })
        // Opening the leaderboard turns the swipe text into the way back to the lobby.
        assertEquals(home.getString(R.string.go_to_lobby), home.findViewById<View>(R.id.swipeText).text(R.id.swipeText))
        val page = home.supportFragmentManager.fragments.filterIsInstance<LeaderboardFragment>().first().requireView()
        assertEquals("General Knowledge", page.text(R.id.seasonCat))
        // Rank and money are erin's own figures from the server's seed data for the first
        // category.
        assertEquals("1490", page.text(R.id.myrank))
        assertEquals("£1,000.00", page.text(R.id.mymoney))
        val rows = page.findViewById<RecyclerView>(R.id.recyclerView)
        val money = (0 until rows.adapter!!.itemCount).map { position ->
            val holder = rows.adapter!!.createViewHolder(rows, 0)
            rows.adapter!!.bindViewHolder(holder, position)
            holder.itemView.text(R.id.username) + " " + holder.itemView.text(R.id.money)
        }
        // Only erin's row shows money, and the other rows keep the server's order with an empty
        // amount.
        assertEquals(listOf("erin £1,000.00", "alice ", "gina ", "dave ", "frank ", "hank "), money)

        // hearts of a subscriber lead to referral
        home.findViewById<View>(R.id.heartsLayout).performClick()
        assertEquals(ReferralActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun profileMenuOpensEachEntryAndLogsOut() {
        val home = lobby("alice")
        // The badge shows once the notifications have loaded, and the menu title below carries
        // their count.
        assertTrue(waitFor { home.findViewById<View>(R.id.notificationBadge).visibility == View.VISIBLE })
        home.findViewById<View>(R.id.profilePhoto).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Notifications (3)", popup.menu.findItem(R.id.notifications).title)
        // Each pick pops the intent that entry started, so the assertions below check the entries
        // one by one in order.
        fun pick(id: Int): Intent {
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
            return shadowOf(home).nextStartedActivity
        }
        assertEquals(FeedActivity::class.java.name, pick(R.id.notifications).component!!.className)
        assertEquals(FaqActivity::class.java.name, pick(R.id.faq).component!!.className)
        assertEquals(ReferralActivity::class.java.name, pick(R.id.refer_a_friend).component!!.className)
        assertEquals(TutorialActivity::class.java.name, pick(R.id.tutorial).component!!.className)
        // These three entries open a link: a VIEW intent whose data is the matching string
        // resource.
        for ((id, link) in listOf(R.id.game_rules to R.string.game_rules_link, R.id.terms_of_use to R.string.tos_link,
                R.id.privacy_policy to R.string.privacy_policy_link)) {
            val intent = pick(id)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(home.getString(link), intent.dataString)
        }
        // Logging out starts the login screen, clears the session and its token, and finishes the
        // lobby.
        assertEquals(LoginActivity::class.java.name, pick(R.id.logout).component!!.className)
        assertFalse(UserSession.isLoggedIn)
        assertEquals(null, UserSession.accessToken)
        assertTrue(home.isFinishing)
    }
}
