/*
 * Robolectric tests of the ban flow, push-token refresh and RequestInterceptor, working against
 * StubServer and the shared UserSession. A 401 reply with errorCode USER_BANNED sets
 * UserSession.isBanned and starts BanActivity from the application as a new, cleared task.
 * Pressing back on that screen signs out and routes to login. The interceptor test builds its own
 * OkHttpClient whose last interceptor records the outgoing request and answers with a canned
 * reply, so no network is used.
 */
package live.stream.trivia.login

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.google.firebase.iid.FirebaseInstanceId
import com.urbanairship.UAirship
import live.stream.trivia.QApp
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.RequestInterceptor
import live.stream.trivia.fcm.MyFirebaseInstanceIdService
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.home.BanActivity
import live.stream.trivia.ui.login.LoginActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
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

@RunWith(RobolectricTestRunner::class)
class BanAndPushTest {

    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }


    @Test
    fun bannedUserGetsBanScreenAndBackLogsOut() {
        TestHost.signIn("carol")
        // blockingFirst waits for the Retrofit Result; by then the interceptor has already seen
        // the ban in the error body.
        val result = QApp.apiService.getUser(UserSession.userId!!).blockingFirst()
        assertEquals("USER_BANNED", ApiService.parseError(result.response()!!.errorBody()!!).errorCode)
        assertTrue(UserSession.isBanned)
        // The ban screen is started from the application rather than an activity, so it is read
        // from QApp.instance's shadow. NEW_TASK with CLEAR_TASK drops the back stack.
        val ban = shadowOf(QApp.instance).nextStartedActivity
        assertEquals(BanActivity::class.java.name, ban.component?.className)
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking keeps other flags on the intent from mattering; both bits must be set.
        assertEquals(newTask, ban.flags and newTask)

        val screen = Robolectric.buildActivity(BanActivity::class.java, ban).setup().get()
        // Back on the ban screen clears the ban flag and the access token, then opens
        // LoginActivity.
        screen.onBackPressed()
        assertFalse(UserSession.isBanned)
        assertNull(UserSession.accessToken)
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun tokenRefreshStoresTokenAndRegistersDevice() {
        assertTrue(UAirship.shared().pushManager.userNotificationsEnabled)
        TestHost.signIn("bob")
        // This Firebase token is expected both as the stored push token and in both token fields
        // of the registered device.
        val token = FirebaseInstanceId.getInstance().token
        val resolver = QApp.instance.contentResolver
        // the emulator's known ANDROID_ID is no device id: the token is only stored
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // The start ids 1 and 2 only tell the two starts apart; each start builds a new service
        // instance.
        Robolectric.buildService(MyFirebaseInstanceIdService::class.java).create().startCommand(0, 1)
        assertEquals(token, UserSession.pushToken)
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        Robolectric.buildService(MyFirebaseInstanceIdService::class.java).create().startCommand(0, 2)
        // Registration finishes asynchronously, so it is awaited; afterwards bob must have exactly
        // one device record.
        assertTrue(waitFor { StubServer.user("bob")!!.devices.any { it.token == token && it.firebaseRegistrationToken == token } })
        assertEquals(1, StubServer.user("bob")!!.devices.size)
    }

    @Test
    fun interceptorSendsSessionAndFlagsOnlyBans() {
        var sent: Request? = null
        var reply = 200 to "{}"
        // RequestInterceptor runs first and rewrites the request. The second interceptor answers
        // without calling chain.proceed, so it sees the final request. It reads reply at call
        // time, so changing reply changes the next answer.
        val client = OkHttpClient.Builder().addInterceptor(RequestInterceptor()).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(reply.first).message("")
                    .body(ResponseBody.create(MediaType.get("application/json"), reply.second)).build()
        }.build()
        // Each call runs synchronously on the test thread and already carries a limit parameter,
        // to check that uid is added beside it.
        val call = { client.newCall(Request.Builder().url("http://127.0.0.1/v2/games?limit=5").build()).execute() }

        call()
        // With no userId or token in UserSession, neither a uid parameter nor an Authorization
        // header is added.
        assertNull(sent!!.url().queryParameter("uid"))
        assertNull(sent!!.header("Authorization"))
        UserSession.userId = "u-1"
        UserSession.accessToken = "t-1"
        call()
        assertEquals("u-1", sent!!.url().queryParameter("uid"))
        assertEquals("5", sent!!.url().queryParameter("limit"))
        assertEquals("Bearer t-1", sent!!.header("Authorization"))

        // A 401 with any other error code is not a ban: no flag is set and no activity is started.
        reply = 401 to """{"errorCode":"INVALID_TOKEN"}"""
        call()
        assertFalse(UserSession.isBanned)
        assertNull(shadowOf(QApp.instance).nextStartedActivity)
        reply = 401 to """{"errorCode":"USER_BANNED"}"""
        // The banned reply's body still reaches the caller unchanged, so the interceptor must
        // leave it readable after inspecting it.
        assertEquals(reply.second, call().body()!!.string())
        assertTrue(UserSession.isBanned)
    }
}
