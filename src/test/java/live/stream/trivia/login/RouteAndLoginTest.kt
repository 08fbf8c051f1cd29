/*
 * Robolectric tests of launch routing and of LoginActivity's Facebook and Account Kit sign-in
 * paths against StubServer. RouteActivity finishes at once after starting one screen, chosen from
 * the build fingerprint and the ban and login flags in UserSession. Sign-in results are fed
 * straight into LoginActivity: a Facebook LoginResult through onSuccess, and Account Kit results
 * through the shadow's receiveResult, carrying an SDK result built by reflection.
 */
package live.stream.trivia.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import com.facebook.AccessToken
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.login.LoginResult
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.data.AccountKitLogin
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.RouteActivity
import live.stream.trivia.ui.home.BanActivity
import live.stream.trivia.ui.home.DeviceNotSupportedActivity
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.login.LoginActivity
import live.stream.trivia.ui.signup.SignupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RouteAndLoginTest {

    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }

    private fun route(): String? {
        // Builds a new RouteActivity on each call, so flags changed between calls are read afresh;
        // returns null if nothing was started.
        val route = Robolectric.buildActivity(RouteActivity::class.java).setup().get()
        assertTrue(route.isFinishing)
        return shadowOf(route).nextStartedActivity?.component?.className
    }

    /** AccountKitActivity's result: the SDK's own (package-private) result class. */
    private fun accountKitResult(token: com.facebook.accountkit.AccessToken?, cancelled: Boolean): Intent {
        // Picks the class's six-argument constructor and opens it by reflection; the token goes
        // first and the cancelled flag last.
        val result = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").declaredConstructors
            .first { it.parameterTypes.size == 6 }.apply { isAccessible = true }
            .newInstance(token, null, null, 0L, null, cancelled) as Parcelable
        return Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result)
    }

    @Test
    fun routesOnLaunch() {
        // A release-keys phone fingerprint with a 64-bit ARM ABI counts as supported, so the route
        // then depends only on the session flags.
        ShadowBuild.setFingerprint("google/phone/phone:14/release-keys")
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // State builds up across the checks, showing the priority. Logged out goes to login and
        // logged in to Home. A ban wins over being logged in, and an emulator fingerprint wins
        // over everything set so far.
        assertEquals(LoginActivity::class.java.name, route())
        UserSession.isLoggedIn = true
        assertEquals(HomeActivity::class.java.name, route())
        UserSession.isBanned = true
        assertEquals(BanActivity::class.java.name, route())
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14/test-keys")
        assertEquals(DeviceNotSupportedActivity::class.java.name, route())
    }

    @Test
    fun logsInWithFacebookAndAccountKit() {
        // a known Facebook account: tokens and user saved, Home opens
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val facebookId = StubServer.user("alice")!!.facebookId!!
        // The token's user id is alice's facebookId, so the server recognises her and returns her
        // session.
        login.onSuccess(LoginResult(AccessToken("fb-token", "app-id", facebookId, null, null, null, null, null, null), emptySet(), emptySet()))
        var home: Intent? = null
        // nextStartedActivity takes intents off the queue, so the first non-null one is kept in
        // home as soon as it appears.
        assertTrue(waitFor { shadowOf(login).nextStartedActivity?.also { home = it } != null })
        assertEquals(HomeActivity::class.java.name, home!!.component?.className)
        assertNotNull(UserSession.accessToken)
        assertEquals("alice", UserSession.username)
        assertTrue(UserSession.isLoggedIn)

        // Account Kit (request 99): a cancelled result does nothing; an unknown account goes to signup
        UserSession.clear()
        val ak = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        ak.findViewById<View>(R.id.accountKitButton).performClick()
        val request = shadowOf(ak).nextStartedActivityForResult
        assertEquals(99, request.requestCode)
        // The button starts the SDK's screen with request code 99. Clearing the queue leaves only
        // what the results themselves start, so the cancelled result can be shown to start
        // nothing.
        shadowOf(ak).clearNextStartedActivities()
        shadowOf(ak).receiveResult(request.intent, Activity.RESULT_CANCELED, accountKitResult(null, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(ak).nextStartedActivity)
        // The server does not know this account id, so a successful result opens SignupActivity
        // with the id and token parcelled as AccountKitLogin, and no access token is stored.
        val token = com.facebook.accountkit.AccessToken("ak-token", "ak-300001", "app-id", 0, null)
        shadowOf(ak).receiveResult(request.intent, Activity.RESULT_OK, accountKitResult(token, false))
        var signup: Intent? = null
        assertTrue(waitFor { shadowOf(ak).nextStartedActivity?.also { signup = it } != null })
        assertEquals(SignupActivity::class.java.name, signup!!.component?.className)
        assertEquals(AccountKitLogin("ak-300001", "ak-token"), signup!!.getParcelableExtra<AccountKitLogin>(SignupActivity.accountKitLoginKey))
        assertNull(UserSession.accessToken)
    }
}
