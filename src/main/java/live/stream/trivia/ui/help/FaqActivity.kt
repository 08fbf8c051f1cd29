/*
 * Shows the FAQ screen with three social media buttons whose links come from string resources. An
 * empty link hides its button. A non-empty link makes its button open the link, first in the
 * matching app and then, if that app is missing, in any app that can view the URI. Each of the
 * three buttons is set up by the same branch, one after another, in onCreate.
 */
package live.stream.trivia.ui.help

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_faq.*
import live.stream.thequk.R

class FaqActivity : AppCompatActivity() {
    /**
     * The three lateinit links are assigned in onCreate before any click listener can read them.
     */
    private lateinit var instagramLink : String
    private lateinit var twitterLink : String
    private lateinit var snapchatLink : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        instagramLink = resources.getString(R.string.instagram_link)
        twitterLink = resources.getString(R.string.twitter_link)
        snapchatLink = resources.getString(R.string.snapchat_link)

        // An empty string resource means there is no link to offer, so the button is removed
        // instead of getting a listener.
        if (instagramLink.isNotEmpty()){
            instagram.setOnClickListener {
                val uri = Uri.parse(instagramLink)
                val appIntent = Intent(Intent.ACTION_VIEW, uri)

                // setPackage limits the intent to this one app, so startActivity throws
                // ActivityNotFoundException when the app is not installed.
                appIntent.setPackage("com.instagram.android")

                try {
                    startActivity(appIntent)
                } catch (e: ActivityNotFoundException) {
                    // The fallback sends the same URI with no package set, so the system can
                    // choose any handler for it, such as a browser.
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(instagramLink)))
                }
            }
        } else {
            // GONE also frees the button's space in the layout, unlike INVISIBLE.
            instagram.visibility = View.GONE
        }

        // Twitter follows the same app-first, then generic-viewer pattern as Instagram.
        if (twitterLink.isNotEmpty()){
            twitter.setOnClickListener {
                val uri = Uri.parse(twitterLink)
                val appIntent = Intent(Intent.ACTION_VIEW, uri)

                appIntent.setPackage("com.twitter.android")

                try {
                    startActivity(appIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(twitterLink)))
                }
            }
        } else {
            twitter.visibility = View.GONE
        }

        // Snapchat follows the same pattern, and its button is hidden when its link is empty.
        if (snapchatLink.isNotEmpty()){
            snapchat.setOnClickListener {
                val uri = Uri.parse(snapchatLink)
                val appIntent = Intent(Intent.ACTION_VIEW, uri)

                appIntent.setPackage("com.snapchat.android")

                try {
                    startActivity(appIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(snapchatLink)))
                }
            }
        } else {
            snapchat.visibility = View.GONE
        }
    }
}
