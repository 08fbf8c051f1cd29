/*
 * Tests of the notification feed, from the screen down to FeedAtom's paging. The first test checks
 * the HomeActivity badge and the pages the list loads. It then checks one row per item type, that
 * only a grouped row opens its details, and a pull to refresh. The second test checks that an
 * unknown item's server error is shown. feedAtomPaging swaps the API for a proxy whose replies the
 * test sends by hand. This fixes exactly which calls FeedAtom makes and when each one returns.
 */
package live.stream.trivia.feed

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.subjects.SingleSubject
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.FeedItem
import live.stream.trivia.data.FeedResponse
import live.stream.trivia.data.repository.FeedAtom
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.feed.FeedActivity
import live.stream.trivia.ui.feed.FeedRecyclerAdapter
import live.stream.trivia.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }


    /**
     * A null item id opens the top-level feed; a non-null id opens that item's children.
     */
    private fun feed(itemId: String? = null) = Robolectric.buildActivity(FeedActivity::class.java,
            Intent(QApp.context, FeedActivity::class.java).putExtra("FEED_ITEM_ID_KEY", itemId)).setup().get()

    /** The row the activity's adapter binds for [position]. */
    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter as FeedRecyclerAdapter
        // Builds and binds a holder outside the list's layout, so a row can be read at any
        // position, shown or not; view type 0 is passed for every row.
        return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun notificationsListPageRefreshDetailsAndBadge() {
        TestHost.signIn("alice")
        // The badge view is kept so the test can check that it hides once the feed is read in
        // another activity.
        val badge = Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<View>(R.id.notificationBadge)
        assertTrue("unread badge", waitFor { badge.visibility == View.VISIBLE })

        val activity = feed()
        val list = activity.findViewById<RecyclerView>(R.id.feedRecyclerView)
        val adapter = list.adapter as FeedRecyclerAdapter
        // The first page holds 50 items, the limit feedAtomPaging sees in its first call.
        assertTrue(waitFor { adapter.itemCount == 50 })
        // shown, so marked read: the lobby's badge follows
        assertEquals(View.GONE, badge.visibility)
        // Showing the feed marks it read, and this shared flag is what the lobby's badge follows.
        assertEquals(false, UserSession.unreadFeed)

        // scrolling to the end loads the older page
        list.scrollBy(0, 100000)
        // 65 is the 50 items of the first page plus 15 older ones from the next page.
        assertTrue("next page", waitFor { adapter.itemCount == 65 })
        // The list keeps the server's order for alice, with no item missing or repeated.
        assertEquals(StubServer.activity("alice").map { it.id }, adapter.items.map { it.id })

        // a row per type and subtype
        fun first(type: String, subtype: String? = null) =
                row(list, adapter.items.indexOfFirst { it.activityType == type && it.activitySubtype == subtype })
        // Row 0 is the newest item.
        assertEquals("You won £2.50!", row(list, 0).text(R.id.title))
        assertEquals("Cashout requested", first("CASHOUT_REQUEST").text(R.id.title))
        val complete = first("CASHOUT_COMPLETE")
        assertEquals("Cashout complete", complete.text(R.id.title))
        assertEquals(View.GONE, complete.findViewById<View>(R.id.description).visibility)
        val welcome = first("DEVICE_WELCOME")
        assertEquals("Welcome to Quiz Live!", welcome.text(R.id.title))
        // INVISIBLE, not GONE, so the row keeps the date's space.
        assertEquals(View.INVISIBLE, welcome.findViewById<View>(R.id.date).visibility)
        assertEquals("Thanks for watching an ad.", first("HEART_PIECE_EARNED", "AD_COLONY_AD_WATCHED").text(R.id.description))
        val grouped = first("HEART_PIECE_EARNED", "USER_REFERRAL")
        assertEquals("You earned 3 heart pieces", grouped.text(R.id.title))
        assertTrue(grouped.text(R.id.description).endsWith("(3 in total)."))

        // only a grouped row opens its details (the lobby's own starts are passed over)
        while (shadowOf(activity).nextStartedActivity != null) Unit
        row(list, 0).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        grouped.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals("alice-referrals", details.getStringExtra("FEED_ITEM_ID_KEY"))
        val children = Robolectric.buildActivity(FeedActivity::class.java, details).setup().get()
        val childList = children.findViewById<RecyclerView>(R.id.feedRecyclerView)
        // The details list holds the three items the grouped row counted.
        assertTrue(waitFor { childList.adapter!!.itemCount == 3 })
        assertEquals("Notification Details", children.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("hank signed up with your referral code.", row(childList, 0).text(R.id.description))

        // pull to refresh reloads the newest page at once
        QApp.apiService.requestWithdrawal(UserSession.userId!!).blockingFirst()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read to
        // fire a refresh without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // 66 is the 65 items already held plus the new cashout request.
        assertTrue("refreshed", waitFor { adapter.itemCount == 66 })
        assertEquals("Cashout requested", row(list, 0).text(R.id.title))
    }

    @Test
    fun detailsOfAnUnknownItemShowTheServerError() {
        TestHost.signIn("alice")
        val activity = feed("no-such-item")
        val error = activity.findViewById<TextView>(R.id.error)
        assertTrue(waitFor { error.visibility == View.VISIBLE })
        // The server's error text is shown as sent, and the list is hidden.
        assertEquals("No such activity item", error.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.feedRecyclerView).visibility)
    }

    @Test
    fun feedAtomPaging() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val replies = mutableListOf<SingleSubject<FeedResponse>>()
        // Every ApiService call is recorded as its method name and arguments, and gets a new
        // SingleSubject; nothing replies until the test completes that subject.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, args ->
            calls += m.name to args.orEmpty().toList()
            SingleSubject.create<FeedResponse>().also { replies += it }
        } as ApiService
        // Builds a page whose item ids are "i" plus each number; the FeedResponse count of 4
        // becomes unreadCount once the reply arrives.
        fun page(ids: List<Int>) = FeedResponse(ids.map { FeedItem("i$it", it.toLong(), false, "GAME_WON", null, 1.0, null, null, 0) }, 4)
        // Strips the leading "i": "i100" gives 100.
        fun ids(atom: FeedAtom) = atom.items.value!!.map { it.id.drop(1).toInt() }

        val atom = FeedAtom(api)
        // With no items held there is no oldest item to page from, so no call is made.
        atom.loadMore() // nothing held yet: no older page to ask for
        atom.loadNew()
        // A request is already in flight, so even a forced load adds no call.
        atom.loadNew(force = true) // one in flight
        // The first call passes null, null and 50: no position yet, and a limit of 50.
        assertEquals(listOf("getActivity" to listOf(null, null, 50)), calls)
        replies[0].onSuccess(page((100 downTo 51).toList()))
        assertTrue(waitFor { atom.isLoading.value == false })
        assertEquals(4, atom.unreadCount.value)
        // A second non-forced load this soon after the last one is skipped.
        atom.loadNew() // within the rate limit
        assertEquals(1, calls.size)

        atom.loadMore()
        // The oldest item held is i51, whose second field is 51, so the older page is asked for
        // from 51L.
        assertEquals(listOf<Any?>(null, 51L, 50), calls[1].second)
        replies[1].onSuccess(page(listOf(51, 50, 49)))
        assertTrue(waitFor { atom.isLoading.value == false })
        // i51 arrives twice but is kept once: 100 down to 49 is 52 items.
        assertEquals((100 downTo 49).toList(), ids(atom))

        atom.loadNew(markAsRead = true, force = true)
        // markAsRead zeroes the count at once, before any reply arrives.
        assertEquals(0, atom.unreadCount.value)
        replies[2].onSuccess(page(listOf(102, 101, 100)))
        assertTrue(waitFor { atom.isLoading.value == false })
        // i102 and i101 go on top and the repeated i100 is dropped, which gives 54 items.
        assertEquals((102 downTo 49).toList(), ids(atom))
        // The reply's count of 4 does not restore the count after markAsRead.
        assertEquals(0, atom.unreadCount.value)

        // an error keeps the items
        atom.loadNew(force = true)
        replies[3].onError(IOException())
        assertTrue(waitFor { atom.isLoading.value == false })
        assertEquals("An unknown error has occurred", atom.errorMessage.value)
        // The failed load leaves all 54 items, 102 down to 49, in place.
        assertEquals(54, ids(atom).size)

        // a children feed has one page
        val children = FeedAtom(api, "g1")
        children.loadNew()
        replies[4].onSuccess(page(listOf(3, 2)))
        assertTrue(waitFor { children.isLoading.value == false })
        children.loadMore()
        // loadMore added no call, since a children feed has only one page.
        assertEquals(listOf("getActivityChildren" to listOf<Any?>("g1")), calls.drop(4))
        assertEquals(listOf(3, 2), ids(children))
    }
}
