/*
 * Every property reads or writes one key of the user_session preferences on each access, with no
 * cached copy, so a value set anywhere is seen at the next read. Writes use apply, which updates
 * the in-memory preferences at once and saves to disk in the background. The preferences are
 * reached through QApp.context, so no member here works before QApp.onCreate sets the instance.
 */
package live.stream.trivia.session

import android.content.Context
import android.content.SharedPreferences
import live.stream.trivia.QApp
import java.math.BigDecimal
import java.util.UUID

/**
 * The signed-in user's session, kept in SharedPreferences so it outlives the process. clear()
 * ends it.
 */
object UserSession {

    /**
     * A getter, not a stored field: each access asks the context for the preferences by name, and
     * Android returns the same shared instance for that name.
     */
    private val prefs: SharedPreferences
        get() = QApp.context.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    private fun string(key: String) = prefs.getString(key, null)
    private fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    /**
     * default is what a flag reads as before it is ever written; most flags start false, but
     * first_run, show_leaderboard_info and register_device start true.
     */
    private fun flag(key: String, default: Boolean = false) = prefs.getBoolean(key, default)
    private fun putFlag(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    var accessToken: String?
        get() = string("access_token")
        set(value) = putString("access_token", value)

    var refreshToken: String?
        get() = string("refresh_token")
        set(value) = putString("refresh_token", value)

    var userId: String?
        get() = string("user_id")
        set(value) = putString("user_id", value)

    var username: String?
        get() = string("username")
        set(value) = putString("username", value)

    var email: String?
        get() = string("email")
        set(value) = putString("email", value)

    var profilePhotoUrl: String?
        get() = string("profile_photo_url")
        set(value) = putString("profile_photo_url", value)

    /** In pounds, as the server sends it. */
    var balance: BigDecimal
        get() = BigDecimal(string("balance") ?: "0")
        set(value) = putString("balance", value.toPlainString())

    /** Four pieces make one heart. */
    var heartPieces: Int
        get() = prefs.getInt("heart_pieces", 0)
        set(value) = prefs.edit().putInt("heart_pieces", value).apply()

    var isSubscribed: Boolean
        get() = flag("subscribed")
        set(value) = putFlag("subscribed", value)

    var isBanned: Boolean
        get() = flag("banned")
        set(value) = putFlag("banned", value)

    var isLoggedIn: Boolean
        get() = flag("logged_in")
        set(value) = putFlag("logged_in", value)

    var isAdmin: Boolean
        get() = flag("admin")
        set(value) = putFlag("admin", value)

    var isFirstRun: Boolean
        get() = flag("first_run", true)
        set(value) = putFlag("first_run", value)

    var gameCount: Int
        get() = prefs.getInt("game_count", 0)
        set(value) = prefs.edit().putInt("game_count", value).apply()

    /**
     * A stored value that is not a UUID makes UUID.fromString throw on read.
     */
    var lastGameId: UUID?
        get() = string("last_game_id")?.let { UUID.fromString(it) }
        set(value) = putString("last_game_id", value?.toString())

    var showLeaderboardInfo: Boolean
        get() = flag("show_leaderboard_info", true)
        set(value) = putFlag("show_leaderboard_info", value)

    var shouldRegisterDevice: Boolean
        get() = flag("register_device", true)
        set(value) = putFlag("register_device", value)

    var unreadFeed: Boolean
        get() = flag("unread_feed")
        set(value) = putFlag("unread_feed", value)

    var pushToken: String?
        get() = string("push_token")
        set(value) = putString("push_token", value)

    /** Lets a developer run the app on an emulator (see DeviceChecker). */
    fun isDevBypassEnabled() = flag("dev_bypass")

    /**
     * Ends the session: everything but the push token, which belongs to the install.
     */
    fun clear() {
        // The token is held in a local across the wipe because clear() drops it from the
        // preferences too.
        val token = pushToken
        prefs.edit().clear().apply()
        pushToken = token
    }
}
