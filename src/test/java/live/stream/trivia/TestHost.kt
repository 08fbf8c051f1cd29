package live.stream.trivia

import com.facebook.internal.FacebookInitProvider
import live.stream.trivia.data.FacebookLogin
import live.stream.trivia.data.LoginAuthData
import live.stream.trivia.data.User
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part that Robolectric leaves out: the server stand-in the app talks to (on the port
 * of the build's server setting), and the manifest's content providers (FacebookInitProvider),
 * which a device starts with the app.
 */
object TestHost {
    fun start() {
        // Retrofit hands Call callbacks to the main thread only on Dalvik, as a device is.
        System.setProperty("java.vm.name", "Dalvik")
        StubServer.start(BuildConfig.API_HOST.substringAfterLast(':').toInt())
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "live.stream.thequk.FacebookInitProvider")
    }

    /** Signs a seed user in with their Facebook id through the app's login call, as LoginActivity does. */
    fun signIn(username: String) {
        val facebook = FacebookLogin(StubServer.user(username)!!.facebookId!!, "facebook-token")
        val auth = QApp.apiService.logIn(LoginAuthData(facebook = facebook, device = null)).blockingFirst().response()!!.body()!!
        UserSession.accessToken = auth.oauth.accessToken
        UserSession.refreshToken = auth.oauth.refreshToken
        User.saveUser(auth.user)
    }
}

/** Runs the main looper until [cond] holds, for at most [tries] steps of 50 ms; tells whether it held. */
fun waitFor(tries: Int = 200, cond: () -> Boolean): Boolean {
    repeat(tries) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return true; Thread.sleep(50) }
    return false
}
