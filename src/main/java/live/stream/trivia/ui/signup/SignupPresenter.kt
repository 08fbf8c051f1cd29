/*
 * Sends the sign-up request on the io scheduler and hands the result to a SignupView on the main
 * thread. Subscriptions are held in one CompositeDisposable, which dispose clears when the
 * activity is destroyed. The presenter also builds the Device that goes with the request.
 */
package live.stream.trivia.ui.signup

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.google.firebase.iid.FirebaseInstanceId
import live.stream.trivia.QApp
import live.stream.trivia.api.ApiService.ApiClient
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.AuthResponse
import live.stream.trivia.data.Device
import live.stream.trivia.data.SignupAuthData
import live.stream.trivia.util.DeviceChecker
import retrofit2.adapter.rxjava2.Result

class SignupPresenter(val signupView: SignupView) {

  /**
   * Once disposed, any later subscription added here is disposed at once.
   */
  private val disposables = CompositeDisposable()

  /**
   * A null referral code is sent as an empty string, but the view's success callback receives the
   * original value.
   */
  fun signUp(
    authData: SignupAuthData,
    referralCode: String?
  ) {
    // Success bodies reach onSignupSuccess; every refusal and every failed request reaches
    // onSignupError, which enables the create button again.
    val disposable = QApp.apiService.signUp(referralCode ?: "", authData)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(Consumer<Result<AuthResponse>> { authResponseResult ->
          val response = authResponseResult.response()
          // With Retrofit's Result, a null response means the request failed without an HTTP
          // reply, which is reported with a default ApiError.
          if (authResponseResult.isError) signupView.onSignupError(ApiError())
          if (response != null) {
            val authResponse = response.body()
            if (authResponse != null) {
              signupView.onSignupSuccess(authResponse, referralCode)
            }
            // For a non-success HTTP reply, Retrofit leaves body null and fills errorBody, which
            // is parsed into an ApiError.
            val errorBody = response.errorBody()
            if (errorBody != null) {
              val apiError = ApiClient.parseError(errorBody)
              signupView.onSignupError(apiError)
            }
          }
        }, NoOpErrorConsumer)
    disposables.add(disposable)
  }

  fun buildDevice(): Device? {
    val firebaseId = FirebaseInstanceId.getInstance().token
    val deviceId = DeviceChecker.getDeviceId()
    // With no Firebase token or an empty device id, no Device is sent.
    return if (firebaseId == null || deviceId.isEmpty()) {
      null
    } else {
      // The Firebase token fills both the token and firebaseRegistrationToken fields.
      Device(id = deviceId, token = firebaseId, firebaseRegistrationToken = firebaseId)
    }
  }

  fun dispose() {
    disposables.dispose()
  }
}
