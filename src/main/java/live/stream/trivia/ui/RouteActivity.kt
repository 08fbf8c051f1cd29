/*
 * Acts as the launch router by checking the device check, then the banned flag, then the login
 * state, in that order. The first matching case opens the device-not-supported, ban, login or home
 * screen.
 */
package live.stream.trivia.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import live.stream.trivia.session.UserSession
import live.stream.trivia.ui.home.BanActivity
import live.stream.trivia.ui.home.DeviceNotSupportedActivity
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.login.LoginActivity
import live.stream.trivia.util.DeviceChecker

class RouteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!DeviceChecker.isEmulator()) {
            // Stop the app here and do not allow to proceed.
            startActivity(Intent(this, DeviceNotSupportedActivity::class.java))
            // finishAffinity closes this activity and every one below it in the task, so Back
            // cannot return to the router from the chosen screen.
            finishAffinity()
        } else if (UserSession.isBanned) {
            startActivity(Intent(this, BanActivity::class.java))
            finishAffinity()
        } else if (!UserSession.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finishAffinity()
        } else {
            startActivity(Intent(this, HomeActivity::class.java))
            finishAffinity()
        }
    }
}
