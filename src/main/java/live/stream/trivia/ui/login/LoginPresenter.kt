/*
 * Sends login requests on an IO thread and turns each outcome into a LoginView callback on the
 * main thread. It keeps every subscription in one CompositeDisposable so that dispose() cancels
 * pending requests. It also unpacks Account Kit activity results and builds the optional Device
 * sent with each login.
 */
package live.stream.trivia.ui.login

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import com.facebook.accountkit.AccountKitLoginResult
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import live.stream.trivia.QApp
import live.stream.trivia.api.ApiService
import live.stream.trivia.data.Device
import live.stream.trivia.data.LoginAuthData
import live.stream.trivia.util.DeviceChecker

class LoginPresenter(val loginView: LoginView) {

    private val disposables = CompositeDisposable()

    fun login(authData: LoginAuthData) {
        disposables.run {
            add(QApp.apiService.logIn(authData)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // A body means success. An error body with code NO_SUCH_USER hands the
                        // tried credentials to the matching new-user callback, and any other code
                        // reports a login error.
                        it.response()?.let {
                            it.body()?.let { loginView.onLoginSuccess(it) }
                            it.errorBody()?.let {errorBody ->
                                val error = ApiService.ApiClient.parseError(errorBody)
                                if (error.errorCode == "NO_SUCH_USER"){
                                    // The shown callers set only one provider in authData, so only
                                    // one of these two callbacks fires.
                                    authData.facebook?.let { loginView.onNewFacebookUser(it) }
                                    authData.accountKit?.let { loginView.onNewAccountKitUser(it) }
                                } else {
                                    loginView.onLoginError()
                                }
                            }
                        }
                    }) {
                        // Network or parsing failures in the stream also report a login error.
                        loginView.onLoginError()
                    })
        }
    }

    fun handleAccountKitResult(resultCode: Int, data: Intent?) {
        val loginResult = data?.getParcelableExtra<AccountKitLoginResult>("account_kit_log_in_result")
        // Null data, an error or a cancellation produces no callback; only a successful result
        // with a token reaches the view.
        if (loginResult != null && loginResult.error == null && !loginResult.wasCancelled()) {
            loginResult.accessToken?.let { loginView.onAccountKitToken(it) }
        }
    }

    val device: Device?
    get() {
        // The Firebase instance token can be null before it has been generated, and then no Device
        // is sent.
        val userToken = FirebaseInstanceId.getInstance().token
        val deviceId = DeviceChecker.getDeviceId()
        // Device is built only with an instance token and a non-empty device id. The token fills
        // both token fields.
        return if (userToken != null && deviceId.isNotEmpty()) {
            Device(deviceId, token = userToken, firebaseRegistrationToken = userToken)
        }
        else {
            null
        }
    }

    fun dispose() {
        // After this, any disposable added to the composite is disposed at once, so later login
        // calls do nothing.
        disposables.dispose()
    }
}
