/*
 * Login screen over a background video that offers Facebook and phone-number (Account Kit)
 * sign-in, each shown only when its build flag is set. Both routes call LoginPresenter.login with
 * a LoginAuthData holding the provider's id and token plus the presenter's device. The presenter
 * answers through the LoginView callbacks. Success stores the session tokens and user, then opens
 * the home screen, while an unknown user is sent to signup with the tried credentials. Activity
 * results with request code 99 go to the presenter as Account Kit results; all others go to the
 * Facebook callback manager.
 */
package live.stream.trivia.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.accountkit.AccessToken
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.facebook.accountkit.ui.SkinManager
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import live.stream.thequk.R
import live.stream.trivia.BuildConfig
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.data.AccountKitLogin
import live.stream.trivia.data.AuthResponse
import live.stream.trivia.data.FacebookLogin
import live.stream.trivia.data.LoginAuthData
import live.stream.trivia.data.User
import live.stream.trivia.session.UserSession
import live.stream.trivia.player.BasePlayerActivity
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.signup.SignupActivity

class LoginActivity : BasePlayerActivity(), FacebookCallback<LoginResult>, LoginView {

    lateinit var facebookLogin: LoginButton
    lateinit var facebookButton: Button
    lateinit var accountKitButton: Button
    lateinit var disclaimer: TextView
    /**
     * Receives the Facebook activity results forwarded from onActivityResult, which is how
     * onSuccess, onCancel and onError get called.
     */
    private var callbackManager: CallbackManager? = CallbackManager.Factory.create()
    private val presenter: LoginPresenter = LoginPresenter(this)

    override fun onSuccess(result: LoginResult?) {
        // A null result or missing access token starts no login.
        result?.accessToken?.let {
            facebookLogin.visibility = View.GONE
            // presenter.device may be null when there is no instance token or device id.
            val facebook = FacebookLogin(it.userId, it.token)
            val authData = LoginAuthData(facebook = facebook, device = presenter.device)
            presenter.login(authData)
        }
    }

    /**
     * Cancelling the Facebook flow leaves the screen unchanged.
     */
    override fun onCancel() {}

    override fun onError(error: FacebookException?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // Plays the bundled home.mp4 asset in the player view supplied by BasePlayerActivity.
        setPlaybackSource("assets:///home.mp4", findViewById(R.id.simpleExoPlayerView))

        disclaimer = findViewById(R.id.disclaimer)
        facebookButton = findViewById(R.id.facebookButton)
        accountKitButton = findViewById(R.id.accountKitButton)
        facebookLogin = findViewById(R.id.facebookLogin)

        // fromHtml renders the markup in the disclaimer string, and LinkMovementMethod makes its
        // links clickable.
        disclaimer.text = Html.fromHtml(getString(R.string.disclaimer))
        disclaimer.movementMethod = LinkMovementMethod.getInstance()

        if (BuildConfig.FACEBOOK_LOGIN) {
            facebookButton.visibility = View.VISIBLE
            // The visible button forwards to this SDK button; the callback is registered on its
            // click, before the SDK login flow reports back.
            facebookLogin.setOnClickListener { facebookLogin.registerCallback(callbackManager, this) }
            facebookButton.setOnClickListener {
                // Any current Facebook session is cleared before the click is forwarded, so each
                // press starts a new login.
                LoginManager.getInstance().logOut()
                facebookLogin.callOnClick()
            }
        } else {
            facebookButton.visibility = View.GONE
        }
        if (BuildConfig.ACCOUNT_KIT_LOGIN) {
            accountKitButton.visibility = View.VISIBLE
            accountKitButton.setOnClickListener {
                val intent = Intent(this, AccountKitActivity::class.java)
                // Phone-number login with the TOKEN response type, so the result carries an access
                // token directly.
                val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN)
                val uiManager = SkinManager(SkinManager.Skin.CONTEMPORARY, ContextCompat.getColor(this, R.color.colorAccent), R.drawable.main_background, SkinManager.Tint.BLACK, 0.55)
                configurationBuilder.setUIManager(uiManager)
                val whitelistedCountries = resources.getStringArray(R.array.sms_whitelist)
                // An empty whitelist array leaves the SDK's default country list in place.
                if (whitelistedCountries.isNotEmpty()) {
                    configurationBuilder.setSMSWhitelist(whitelistedCountries)
                }
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build())
                // Request code 99 must match the check in onActivityResult, which routes it to the
                // presenter.
                startActivityForResult(intent, 99)
            }
        } else {
            accountKitButton.visibility = View.GONE
        }
    }

    /**
     * A failed login changes nothing on screen; the Facebook SDK button stays hidden if onSuccess
     * hid it.
     */
    override fun onLoginError() {
    }

    override fun onDestroy() {
        super.onDestroy()
        facebookLogin.unregisterCallback(callbackManager)
        // Disposing the presenter stops a pending login from delivering any LoginView callback to
        // this destroyed activity.
        presenter.dispose()
    }

    override fun onAccountKitToken(accessToken: AccessToken) {
        val accountKit = AccountKitLogin(accessToken.accountId, accessToken.token)
        val authData = LoginAuthData(accountKit = accountKit, device = presenter.device)
        presenter.login(authData)
    }

    override fun onNewAccountKitUser(accountKit: AccountKitLogin) {
        val intent = Intent(this, SignupActivity::class.java)
        // The tried credentials go to signup, and this activity stays in the back stack.
        intent.putExtra(SignupActivity.accountKitLoginKey, accountKit)
        startActivity(intent)
    }

    override fun onLoginSuccess(authResponse: AuthResponse) {
        UserSession.accessToken = authResponse.oauth.accessToken
        UserSession.refreshToken = authResponse.oauth.refreshToken
        // Tokens and user are stored before HomeActivity is started.
        User.saveUser(authResponse.user)
        SubscriptionBilling.checkSubscriptionRecovery()
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishes this activity and those below it in the task, so Back does not return to login.
        finishAffinity()
    }

    override fun onNewFacebookUser(facebook: FacebookLogin) {
        val intent = Intent(this, SignupActivity::class.java)
        intent.putExtra(SignupActivity.facebookLoginKey, facebook)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 99) {
            presenter.handleAccountKitResult(resultCode, data)
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }
}
