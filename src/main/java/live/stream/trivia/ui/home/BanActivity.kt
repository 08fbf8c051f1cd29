/*
 * Shows a blocking screen to a banned user and records that it was viewed. Back does not return
 * into the app: it clears the session and restarts login.
 */
package live.stream.trivia.ui.home

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import live.stream.thequk.R
import live.stream.trivia.analytics.AppAnalytics
import live.stream.trivia.session.UserSession
import live.stream.trivia.ui.login.LoginActivity

class BanActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.banhammer_layout)

        val textView: TextView = findViewById(R.id.banSubtitleText)
        // LinkMovementMethod makes the links in the subtitle text clickable.
        textView.movementMethod = LinkMovementMethod.getInstance()

        AppAnalytics.trackBlockScreenViewed()
    }

    override fun onBackPressed() {
        UserSession.clear()
        startActivity(Intent(this, LoginActivity::class.java))
        // Login is started first, and then finishAffinity closes every activity in this task, so
        // back cannot return to earlier app screens.
        finishAffinity()
    }
}
