package live.stream.trivia.ui.cashout

import live.stream.trivia.QApp
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.User
import live.stream.trivia.data.UserUpdateRequest
import live.stream.trivia.session.UserSession
import live.stream.trivia.api.ApiService

/**
 * Sends cashout API calls with the session token and passes each outcome to the view.
 */
class CashoutPresenter(
    private val view: CashoutView
) {

    private val disposables = b.b.b.a_2()

    fun requestCashout() {
        // Without a session token nothing is requested and the view gets no callback.
        val userToken = UserSession.getToken() ?: return

        disposables.a(
                QApp.apiService.requestWithdrawal(userToken)
                        .observeOn(b.b.a.b.a_2.a())
                        .subscribeOn(b.b.j.a_2.b())
                        .subscribe({ response ->
                            response.response()?.let { reauthResponse ->
                                reauthResponse.body()?.let {
                                    view.showCashoutSuccess()
                                }
                                // An HTTP error body is parsed into an ApiError; a result with no
                                // response reports nothing.
                                reauthResponse.errorBody()?.let {
                                    val error = ApiService.ApiClient.parseError(it)
                                    view.showCashoutError(error)
                                }
                            }
                        }, {
                            // A failed request gives a default ApiError with no server details.
                            view.showCashoutError(ApiError())
                        })
        )
    }

    fun updateUser(userUpdateRequest: UserUpdateRequest) {
        val userToken = UserSession.getToken() ?: return
        disposables.a(
                QApp.apiService.updateUser(userToken, userUpdateRequest)
                        .observeOn(b.b.a.b.a_2.a())
                        .subscribeOn(b.b.j.a_2.b())
                        .subscribe({ response ->
                            response.response()?.let { userUpdateResponse ->
                                userUpdateResponse.body()?.let {
                                    // Saved before notifying the view, since the view starts the
                                    // cashout request from that callback.
                                    User.saveUser(it.user)
                                    view.showUserUpdated()
                                }
                                userUpdateResponse.errorBody()?.let {
                                    val error = ApiService.ApiClient.parseError(it)
                                    view.showUserUpdateError(error)
                                }
                            }
                        }, {
                            view.showUserUpdateError(ApiError())
                        })
        )
    }

    fun dispose() {
        disposables.b()
    }
}
