/*
 * Robolectric tests of the referral and tutorial screens. The referral test checks the shown
 * hearts and username. It then follows the share click to a chooser wrapping an image send, and
 * compares the cached PNG with the share drawable. Last, it turns on
 * SubscriptionBilling.skuAvailable to reveal the more-lives button. The tutorial tests wait for
 * the screen to finish. Each one then reads the player's state to tell a finished video from a
 * failed load.
 */
package live.stream.trivia.account

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.help.TutorialActivity
import live.stream.trivia.ui.referral.ReferralActivity
import live.stream.trivia.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReferralAndTutorialTest {

    @Before
    fun setUp() {
        StubServer.reset()
        TestHost.start()
    }

    /** Job 13: hearts and username shown; share sends the referral image through the FileProvider; more lives opens subscription. */
    @Test
    fun referralSharesImageAndOffersMoreLives() {
        TestHost.signIn("alice")
        // The controller is kept so the screen can be paused and resumed later.
        val controller = Robolectric.buildActivity(ReferralActivity::class.java).setup()
        val screen = controller.get()
        assertEquals("1", screen.findViewById<TextView>(R.id.hearts).text.toString())
        assertEquals("alice", screen.findViewById<TextView>(R.id.username).text.toString())
        // Hidden because billing offers no gold product until skuAvailable is set below.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.moreLivesButton).visibility)

        screen.findViewById<View>(R.id.shareButton).performClick()
        // The share click showed no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        // This content URI is the one sent out; the check below reads the matching file,
        // image/referral.png, in the cache directory.
        assertEquals(Uri.parse("content://live.stream.thequk.provider/shared_images/referral.png"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("alice"))
        val image = BitmapFactory.decodeFile(File(screen.cacheDir, "image/referral.png").path)
        // With inScaled off, the drawable decodes at its own pixel size rather than scaled to the
        // screen density, so its size can be compared with the written file.
        val share = BitmapFactory.decodeResource(screen.resources, R.drawable.share, BitmapFactory.Options().apply { inScaled = false })
        assertEquals(share.width to share.height, image.width to image.height)

        // Only a test makes billing offer the gold product.
        SubscriptionBilling.skuAvailable = true
        // skuAvailable lives in an object whose state outlasts this test, so the finally block
        // restores it even if the click throws.
        try {
            // Pausing and resuming gives the screen a chance to consult billing again with the
            // flag set before the button is clicked.
            controller.pause().resume()
            screen.findViewById<View>(R.id.moreLivesButton).performClick()
        } finally {
            SubscriptionBilling.skuAvailable = false
        }
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /** Job 14: the tutorial video is played to its end, then the screen closes. */
    @Test
    fun tutorialClosesWhenPlaybackEnds() {
        val screen = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // waitFor runs the looper for up to 200 steps of 50 ms, about 10 seconds, for the video to
        // play and the screen to close.
        assertTrue(waitFor { screen.isFinishing })
        // STATE_ENDED shows the screen closed because playback reached the end, not because of an
        // error.
        assertEquals(Player.STATE_ENDED, screen.simpleExoPlayerView.player!!.playbackState)
    }

    /** Job 14's error case: a video that cannot load closes the screen too. */
    @Test
    fun tutorialClosesWhenLoadingFails() {
        // With the server down, the video cannot load.
        StubServer.stop()
        val screen = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        assertTrue(waitFor { screen.isFinishing })
        // The player never ended, so the screen was closed by the load failure.
        assertNotEquals(Player.STATE_ENDED, screen.simpleExoPlayerView.player!!.playbackState)
    }

}
