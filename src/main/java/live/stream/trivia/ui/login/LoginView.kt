/*
 * Callbacks through which LoginPresenter reports login outcomes to its screen: a new Account Kit
 * token, an unknown Facebook or Account Kit user, success, or failure.
 */
package live.stream.trivia.ui.login

import com.facebook.accountkit.AccessToken
import live.stream.trivia.data.AccountKitLogin
import live.stream.trivia.data.AuthResponse
import live.stream.trivia.data.FacebookLogin

interface LoginView {
    fun onAccountKitToken(accessToken: AccessToken)
    fun onNewAccountKitUser(accountKit: AccountKitLogin)
    fun onLoginSuccess(authResponse: AuthResponse)
    fun onNewFacebookUser(facebook: FacebookLogin)
    fun onLoginError()
}
