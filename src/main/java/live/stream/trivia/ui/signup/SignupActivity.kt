/*
 * Runs a step-by-step sign-up form over a looping background video and submits the result through
 * SignupPresenter. The enum SignupStep orders the steps, and showStep swaps the visible field, the
 * button label and the button's click action for each step. updateCreateButtonState lets the
 * button continue only while the current step's field is valid and has no async check pending.
 * Change listeners on the fields run that check again as input changes. On the last step,
 * submitSignup builds a SignupAuthData from the intent extras and the fields. The presenter then
 * calls back onSignupSuccess or onSignupError.
 */
package live.stream.trivia.ui.signup

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import kotlinx.android.synthetic.main.activity_signup.*
import live.stream.thequk.R
import live.stream.trivia.BuildConfig
import live.stream.trivia.analytics.AppAnalytics
import live.stream.trivia.data.AccountKitLogin
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.AuthData
import live.stream.trivia.data.AuthResponse
import live.stream.trivia.data.FacebookLogin
import live.stream.trivia.data.SignupAuthData
import live.stream.trivia.data.User
import live.stream.trivia.session.UserSession
import live.stream.trivia.extensions.nullIfBlank
import live.stream.trivia.extensions.orDefault
import live.stream.trivia.player.BasePlayerActivity
import live.stream.trivia.ui.form.AlphanumericValidator
import live.stream.trivia.ui.form.AvailabilityValidator
import live.stream.trivia.ui.form.EmailValidator
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.util.ViewAnimator

class SignupActivity : BasePlayerActivity(), SignupView {

  private val presenter = SignupPresenter(this)

  /**
   * Starts at INITIAL, which onCreate never shows, so the first showStep call is not skipped by
   * the same-step check.
   */
  private var currentStep = SignupStep.INITIAL

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_signup)

    setPlaybackSource(
        "assets:///home.mp4",
        findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerView))

    usernameField.addValidator(
        AlphanumericValidator(getString(R.string.error_malformed_username)), true)
    usernameField.setAsyncValidator(
        AvailabilityValidator(getString(R.string.error_username_unavailable)))

    usernameField.addChangeListener { updateCreateButtonState() }
    referralField.addChangeListener { updateCreateButtonState() }

    // When contact email is not required, the EMAIL step is never shown, so email stays blank and
    // is sent as null.
    if (BuildConfig.REQUIRE_CONTACT_EMAIL) {
      emailField.addValidator(EmailValidator(getString(R.string.error_malformed_email)), false)
      emailField.addChangeListener { updateCreateButtonState() }
      showStep(SignupStep.EMAIL)
    } else {
      showStep(SignupStep.USERNAME)
    }
  }

  private fun showStep(step: SignupStep) {
    if (step == currentStep) return

    // Uses enum ordinals, so going from REFERRAL (3) to USERNAME (2) gives backwards = true and
    // the field slides in from the other side.
    val backwards = step < currentStep

    // Every step hides all fields first, so only the new step's views end up visible.
    emailField.visibility = View.GONE
    receiveEmailsCheckbox.visibility = View.GONE
    usernameField.visibility = View.GONE
    referralField.visibility = View.GONE

    when (step) {
      SignupStep.INITIAL -> {}
      SignupStep.EMAIL -> {
        ViewAnimator.slideIn(emailField, backwards)
        ViewAnimator.slideIn(receiveEmailsCheckbox, backwards)
        createAccountButton.text = getString(R.string.continue_form)
        // Each step rebinds the button, so one button moves forward through EMAIL, USERNAME and
        // REFERRAL, then submits.
        createAccountButton.setOnClickListener { showStep(SignupStep.USERNAME) }
        emailField.requestFocus()
      }
      SignupStep.USERNAME -> {
        ViewAnimator.slideIn(usernameField, backwards)
        createAccountButton.text = getString(R.string.continue_form)
        createAccountButton.setOnClickListener { showStep(SignupStep.REFERRAL) }
        usernameField.requestFocus()
      }
      SignupStep.REFERRAL -> {
        ViewAnimator.slideIn(referralField, backwards)
        createAccountButton.text = getString(R.string.create_account)
        createAccountButton.setOnClickListener { submitSignup() }
        referralField.requestFocus()
      }
    }
    // Set before updateCreateButtonState so the button state is worked out for the new step.
    currentStep = step
    updateCreateButtonState()
  }

  private fun updateCreateButtonState() {
    val enabled =
        when (currentStep) {
          // INITIAL has no field, so the button stays enabled there.
          SignupStep.INITIAL -> true
          SignupStep.EMAIL -> emailField.isValid && !emailField.isValidationPending
          SignupStep.USERNAME -> usernameField.isValid && !usernameField.isValidationPending
          SignupStep.REFERRAL -> referralField.isValid && !referralField.isValidationPending
        }
    if (enabled) {
      enableCreateButton()
    } else {
      disableCreateButton()
    }
  }

  private fun submitSignup() {
    // Blocks repeat taps while the request runs; onSignupError enables the button again, and
    // success leaves the screen.
    disableCreateButton()
    // Both logins are read from extras under the companion keys, so the starting Intent must carry
    // a Bundle.
    val facebookLogin = intent.extras.getParcelable<FacebookLogin>(facebookLoginKey)
    val accountKitLogin = intent.extras.getParcelable<AccountKitLogin>(accountKitLoginKey)
    val signupAuthData =
        SignupAuthData(
            authData = AuthData(facebookLogin, accountKitLogin),
            username = usernameField.text.toString(),
            email = emailField.text.toString().nullIfBlank(),
            receiveOptIn = receiveEmailsCheckbox.isChecked,
            device = presenter.buildDevice())
    // A referral made only of spaces becomes null after trim and nullIfBlank.
    presenter.signUp(signupAuthData, referralField.text.toString().trim().nullIfBlank())
  }

  private fun disableCreateButton() {
    createAccountButton.isEnabled = false
    createAccountButton.alpha = 0.4f
  }

  private fun enableCreateButton() {
    createAccountButton.isEnabled = true
    createAccountButton.alpha = 1f
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels pending availability checks and disposes the presenter's subscriptions, so no
    // callback reaches the destroyed activity.
    emailField.cancelAsyncValidation()
    usernameField.cancelAsyncValidation()
    referralField.cancelAsyncValidation()
    presenter.dispose()
  }

  override fun onSignupSuccess(authResponse: AuthResponse, referralCode: String?) {
    UserSession.accessToken = authResponse.oauth.accessToken
    UserSession.refreshToken = authResponse.oauth.refreshToken
    User.saveUser(authResponse.user)
    AppAnalytics.identifyUser()
    AppAnalytics.trackAccountCreated(referralCode)
    // Set only after the tokens and the user are stored.
    UserSession.isLoggedIn = true

    startActivity(Intent(this, HomeActivity::class.java))
    // Clears this task's activities, so Back from home does not return to sign-up.
    finishAffinity()
  }

  override fun onSignupError(apiError: ApiError) {
    enableCreateButton()
    // A bad referral code is shown on the referral field, and the form returns to that step. If it
    // is already there, showStep returns at once.
    if (apiError.errorCode == "INVALID_REFERAL_CODE") {
      referralField.setError(getString(R.string.error_invalid_referral_code))
      showStep(SignupStep.REFERRAL)
      return
    }

    val errorMessage =
        if ("INVALID_COUNTRY_PREFIX" == apiError.errorCode) {
          getString(R.string.error_invalid_country_prefix).orDefault(apiError.errorMessage)
        } else {
          apiError.errorMessage
        }

    val toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
    toast.setGravity(Gravity.TOP, 0, 0)
    toast.show()
  }

  /**
   * The order of the constants is used by showStep to choose the slide direction.
   */
  private enum class SignupStep {
    INITIAL,
    EMAIL,
    USERNAME,
    REFERRAL
  }

  override fun onBackPressed() {
    // Back walks one step toward the start. It leaves the screen from INITIAL or EMAIL, and from
    // USERNAME when no email step was shown.
    when (currentStep) {
      SignupStep.INITIAL, SignupStep.EMAIL -> super.onBackPressed()
      SignupStep.USERNAME -> if (BuildConfig.REQUIRE_CONTACT_EMAIL) {
        showStep(SignupStep.EMAIL)
      } else {
        super.onBackPressed()
      }
      SignupStep.REFERRAL -> showStep(SignupStep.USERNAME)
    }
  }

  companion object {
    /**
     * Keys under which the caller puts the FacebookLogin and AccountKitLogin parcelables.
     */
    var facebookLoginKey = "KEY_FACEBOOK_LOGIN"
    var accountKitLoginKey = "KEY_ACCOUNT_KIT_LOGIN"
  }
}
