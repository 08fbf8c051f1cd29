/*
 * Robolectric tests of ScheduleActivity and of native ad loading, using repositories taken from
 * Koin's GlobalContext. The schedule test fills ScheduledGamesRepository's LiveData with the
 * server's list reversed. It then checks that the screen shows the games in the server's order,
 * marks each new day and shows the header ad. The ad test follows the Resource states of
 * NativeAdRepository requests: one ad object kept per code, an error for a failed load, and a 3000
 * ms timeout for requests that never answer.
 */
package live.stream.trivia.home

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import live.stream.thequk.R
import live.stream.trivia.QApp
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.data.Resource
import live.stream.trivia.data.repository.NativeAdRepository
import live.stream.trivia.data.repository.ScheduledGamesRepository
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.ads.NativeAdViewModel
import live.stream.trivia.ui.schedule.ScheduleActivity
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8 and 17: the schedule screen and native ads. */
@RunWith(RobolectricTestRunner::class)
class ScheduleAndAdsTest {
    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }


    @Test
    fun scheduleShowsGamesByDateWithDayHeadersAndTheHeaderAd() {
        TestHost.signIn("alice")
        // The repository loads from StubServer; once that succeeds, its list is the order the rows
        // are compared against.
        val games = GlobalContext.get().get<ScheduledGamesRepository>().getScheduledGames()
        assertTrue(waitFor { games.value?.isSuccess == true })
        val sorted = games.value!!.data!!
        games.value = Resource.success(sorted.reversed()) // fresh, so the screen asks for no other list

        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        val list = schedule.findViewById<RecyclerView>(R.id.gamesRecyclerView)
        // The adapter and the header ad arrive separately, so both are awaited. The count of five
        // is one row per game, since day markers live inside the rows.
        assertTrue(waitFor { list.adapter != null && schedule.findViewById<View>(R.id.headerAd).visibility == View.VISIBLE })
        assertEquals(5, list.adapter!!.itemCount)
        sorted.forEachIndexed { i, game ->
            val row = list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, i) }.itemView
            fun text(id: Int) = row.findViewById<TextView>(id).text.toString()
            assertEquals(game.theme!!.displayName, text(R.id.modeTextView))
            assertEquals(game.active, text(R.id.timeTextView) == "Live Now!")
            // A day marker shows on the first row and wherever the LocalDate differs from the
            // previous game's. For example, with two games on one day only the first shows
            // dayOfMonth, as two digits from toString("dd").
            val newDay = i == 0 || LocalDate(game.scheduled) != LocalDate(sorted[i - 1].scheduled)
            assertEquals(if (newDay) View.VISIBLE else View.GONE, row.findViewById<View>(R.id.dayOfMonth).visibility)
            if (newDay) assertEquals(LocalDate(game.scheduled).toString("dd"), text(R.id.dayOfMonth))
        }
        // The earliest game is the live one, so the first row reads Live Now!.
        assertTrue(sorted.first().active)
    }

    @Test
    fun nativeAdsLoadOncePerCodeAndResolveFailuresAsErrors() {
        val repository = GlobalContext.get().get<NativeAdRepository>()
        val ad = NativeAdViewModel(repository).getAdByCode("unit-1")
        val states = mutableListOf<Resource.Companion.Status>()
        // observeForever needs no lifecycle owner. After the looper runs, the recorded statuses
        // must be exactly one LOADING followed by SUCCESS.
        ad.observeForever { states += it.status }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Resource.Companion.Status.LOADING, Resource.Companion.Status.SUCCESS), states)
        val loaded = ad.value!!.data
        assertNotNull(loaded)
        // Asking again for the same code returns the same ad object. The schedule header's code
        // maps to the repository's scheduleAd LiveData itself.
        assertSame(loaded, repository.getAd("unit-1").value!!.data)
        assertSame(repository.scheduleAd, repository.getAd(QApp.context.getString(R.string.ad_schedule_header)))

        // A blank code makes the load fail, which ends as an error Resource with no data rather
        // than staying in LOADING.
        val failed = repository.getAd(" ")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(failed.value!!.isError)
        assertNull(failed.value!!.data)

        val late = repository.getAd("unit-2")
        shadowOf(Looper.getMainLooper().queue).reset() // its answer is lost: the ad service never answers
        val slow = repository.getAd("unit-3") // answers, but the main thread is busy until after the timeout
        // Sleeps past the 3000 ms timeout in real time, then idles the looper so both the timeout
        // and unit-3's queued answer run. unit-2, whose answer was dropped, ends as an error
        // naming the timeout, while unit-3 still ends as success.
        Thread.sleep(3300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Exceeded ad timeout of 3000ms", late.value!!.errorMessage)
        assertTrue(late.value!!.isError)
        assertTrue(slow.value!!.isSuccess)
    }
}
