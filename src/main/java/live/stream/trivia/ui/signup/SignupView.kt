package live.stream.trivia.ui.signup

import live.stream.trivia.data.ApiError
import live.stream.trivia.data.AuthResponse

interface SignupView {
  fun onSignupSuccess(
    authResponse: AuthResponse,
    referralCode: String?
  )
  /**
   * Called only for the three error codes that the presenter forwards.
   */
  fun onSignupError(it: ApiError)
}
