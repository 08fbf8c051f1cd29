/*
 * Shows the referral screen, which has a looping background video, a heart animation with a
 * whole-heart count, and a button that shares a generated referral image. onCreate sets the
 * layout, system UI flags, username and share listener once, and updateViews repeats on every
 * resume. updateViews reads UserSession to choose subscriber or standard assets and recompute the
 * count. shareReferral draws text onto a bundled drawable, writes it as a PNG to the cache
 * directory, and offers it through a FileProvider URI in a share chooser.
 */
package live.stream.trivia.ui.referral

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import java.io.File
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_referral.*
import live.stream.thequk.R
import live.stream.trivia.BuildConfig
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.player.BasePlayerActivity
import live.stream.trivia.ui.subscription.SubscriptionActivity
import live.stream.trivia.session.UserSession

class ReferralActivity : BasePlayerActivity() {

    /**
     * Whole hearts come from integer division of pieces by 4, so 11 pieces shows 2. updateViews
     * overwrites this initial value on each resume.
     */
    private var heartCount = UserSession.heartPieces / 4

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_referral)

        // These flags let the content lay out behind the status bar while keeping the layout
        // stable.
        var flags =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE) or
                    (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        window.decorView.systemUiVisibility = flags

        username.text = UserSession.username

        shareButton.setOnClickListener { shareReferral() }
    }

    override fun onResume() {
        // Refreshing here means a subscription bought in SubscriptionActivity shows up when this
        // screen resumes.
        updateViews()
        super.onResume()
    }

    private fun updateViews() {

        playBackgroundVideo()

        // Hidden by default, then shown only for non-subscribers when the build flag is on and the
        // SKU is available.
        moreLivesButton.visibility = View.GONE

        if (UserSession.isSubscribed) {
            lottieHeart.setAnimation("heart_gold.json")

            shareButton.background = ContextCompat.getDrawable(
                this,
                R.drawable.rounded_textview_gold_background
            )
        } else {
            lottieHeart.setAnimation("heart_standard.json")
            shareButton.background = ContextCompat.getDrawable(
                this,
                R.drawable.rounded_textview_accent_background
            )
            if (BuildConfig.ENABLE_SUBSCRIPTION && SubscriptionBilling.skuAvailable) {
                moreLivesButton.visibility = View.VISIBLE

                // Each resume sets a new listener, which replaces the previous one.
                moreLivesButton.setOnClickListener {
                    startActivity(
                        Intent(
                            this@ReferralActivity,
                            SubscriptionActivity::class.java
                        )
                    )
                }
            }
        }

        lottieHeart.playAnimation()

        heartCount = UserSession.heartPieces / 4

        hearts.text = heartCount.toString()
    }

    private fun playBackgroundVideo() {
        if (UserSession.isSubscribed) {
            setPlaybackSource("assets:///dark_background.mp4", findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView))
        } else {
            setPlaybackSource("assets:///lobby.mp4", findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView))
        }
    }

    private fun shareReferral() {
        try {

            // Disabling density scaling keeps the decoded image at its pixel size, so the fixed x
            // offsets 220 and 532 land at the same place on every device.
            val options = BitmapFactory.Options().apply { this.inScaled = false }
            val shareBitmap = BitmapFactory.decodeResource(resources, R.drawable.share, options)

            // A separate bitmap gives the Canvas a mutable target, because a decoded resource
            // bitmap is immutable.
            val resultBitmap =
                Bitmap.createBitmap(shareBitmap.width, shareBitmap.height, shareBitmap.config)

            val canvas = Canvas(resultBitmap)

            val paint = Paint().apply {
                isAntiAlias = true
            }

            canvas.drawBitmap(shareBitmap, 0f, 0f, paint)
            // The source pixels are already copied onto the result, so the source is freed early.
            shareBitmap.recycle()

            // Draw the user's referral code onto the share image
            paint.color = ContextCompat.getColor(this, R.color.theq_text_gray)
            paint.textSize = 50f
            paint.typeface = ResourcesCompat.getFont(this, R.font.roboto_bold)
            // Both drawText calls read the same integer resource, so the label and the username
            // share one baseline.
            canvas.drawText("Use my code:", 220f, resources.getInteger(R.integer.referral_y).toFloat(), paint)

            paint.color = ContextCompat.getColor(this, R.color.colorAccent)

            // A null username draws an empty string.
            canvas.drawText(UserSession.username ?: "", 532f, resources.getInteger(R.integer.referral_y).toFloat(), paint)

            // The subdirectory must exist before FileOutputStream can create the file in it.
            val imagePath = File(this.cacheDir, "image")
            if (!imagePath.exists()) {
                imagePath.mkdir()
            }

            // The fixed name means each share overwrites the previous image.
            val referralImage =
                File(this.cacheDir, "image/referral.png")

            val stream = FileOutputStream(referralImage)

            // PNG is lossless, so the quality value of 90 has no effect.
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
            stream.close()
            resultBitmap.recycle()

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws and the catch below runs.
            val fileUri =
                FileProvider.getUriForFile(this, "live.stream.thequk.provider", referralImage)

            startActivity(
                ShareCompat.IntentBuilder.from(this)
                    .setType("image/png")
                    .addStream(fileUri)
                    .setText(getString(R.string.referral_text, UserSession.username))
                    .setChooserTitle(getString(R.string.referral_intent_title))
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )

        } catch (ex: Exception) {
            // A failure anywhere in decoding, drawing, writing or sharing ends here with a toast.
            Toast.makeText(this@ReferralActivity, "Error generating referral", Toast.LENGTH_LONG).show()
        }

    }
}
