package live.stream.trivia.ui.signup

import io.reactivex.functions.Consumer
import com.google.firebase.iid.FirebaseInstanceId
import live.stream.trivia.QApp
import live.stream.trivia.api.ApiService.ApiClient
import live.stream.trivia.data.AuthResponse
import live.stream.trivia.data.Device
import live.stream.trivia.data.SignupAuthData
import live.stream.trivia.util.DeviceChecker
import retrofit2.adapter.rxjava2.Result

class SignupPresenter(val signupView: SignupView) {

  private val disposables = io.reactivex.disposables.CompositeDisposable()

  fun signUp(
    authData: SignupAuthData,
    referralCode: String?
  ) {
    // Only success bodies and the error codes NO_SUCH_USER, INVALID_REFERAL_CODE and
    // INVALID_COUNTRY_PREFIX reach the view. Any other outcome produces no callback.
    val disposable = QApp.apiService.signUp(referralCode ?: "", authData)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe(Consumer<Result<AuthResponse>> { authResponseResult ->
          val response = authResponseResult.response()
          // With Retrofit's Result, a null response means the request failed without an HTTP
          // reply, so nothing is reported.
          if (response != null) {
            val authResponse = response.body()
            if (authResponse != null) {
              signupView.onSignupSuccess(authResponse, referralCode)
            }
            val errorBody = response.errorBody()
            if (errorBody != null) {
              val apiError = ApiClient.parseError(errorBody)
              when (apiError.errorCode) {
                "NO_SUCH_USER", "INVALID_REFERAL_CODE", "INVALID_COUNTRY_PREFIX" ->
                  signupView.onSignupError(apiError)
              }
            }
          }
        }, NoOpErrorConsumer)
    disposables.add(disposable)
  }

  fun buildDevice(): Device? {
    val firebaseId = FirebaseInstanceId.getInstance().token
    val appId = DeviceChecker.getDeviceId()
    // Returns null when either id is missing, so the signup is then sent without a device.
    return if (firebaseId == null || appId.isEmpty()) {
      null
    } else {
      Device(id = DeviceChecker.getDeviceId(), token = firebaseId, firebaseRegistrationToken = firebaseId)
    }
  }

  fun dispose() {
    disposables.dispose()
  }
}
