package live.stream.trivia.ui.signup

import live.stream.trivia.data.ApiError
import live.stream.trivia.data.AuthResponse

interface SignupView {
  fun onSignupSuccess(
    authResponse: AuthResponse,
    referralCode: String?
  )
  /**
   * Called for every refusal and failed request.
   */
  fun onSignupError(apiError: ApiError)
}
