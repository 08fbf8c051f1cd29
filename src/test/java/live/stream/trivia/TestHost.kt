package live.stream.trivia

import com.facebook.internal.FacebookInitProvider
import live.stream.trivia.stub.StubServer
import org.robolectric.Robolectric

/**
 * The host's part that Robolectric leaves out: the server stand-in the app talks to, and the
 * manifest's content providers (FacebookInitProvider), which a device starts with the app.
 */
object TestHost {
    fun start() {
        StubServer.start()
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "live.stream.thequk.FacebookInitProvider")
    }
}
