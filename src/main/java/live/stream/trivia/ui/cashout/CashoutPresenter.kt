/*
 * Runs the two network calls behind a cashout on an io thread and delivers each outcome to
 * CashoutView on the main thread. updateUser saves the returned user before reporting success.
 * CashoutActivity answers that success by calling requestCashout. Both subscriptions share one
 * CompositeDisposable, and once dispose clears it the presenter can't be reused.
 */
package live.stream.trivia.ui.cashout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import live.stream.trivia.QApp
import live.stream.trivia.data.ApiError
import live.stream.trivia.data.User
import live.stream.trivia.data.UserUpdateRequest
import live.stream.trivia.session.UserSession
import live.stream.trivia.api.ApiService

class CashoutPresenter(
    private val view: CashoutView
) {

    /**
     * Holds every in-flight request; after dispose, any later add is disposed at once, so no new
     * request can run.
     */
    private val disposables = CompositeDisposable()

    fun requestCashout() {
        // Without a user id nothing is requested and the view gets no callback.
        val userId = UserSession.userId ?: return

        // subscribeOn applies to the source wherever it sits in the chain, so the request runs on
        // an io thread while callbacks reach the view on the main thread.
        disposables.add(
                QApp.apiService.requestWithdrawal(userId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ response ->
                            // A request that failed without a reply (no network, a timeout) comes
                            // as a result with no response and gets a default ApiError.
                            if (response.isError) view.showCashoutError(ApiError())
                            // Retrofit fills either body for a success code or errorBody
                            // otherwise, so at most one of the two branches below runs.
                            response.response()?.let { reauthResponse ->
                                reauthResponse.body()?.let {
                                    view.showCashoutSuccess()
                                }
                                // An HTTP error body is parsed into an ApiError.
                                reauthResponse.errorBody()?.let {
                                    val error = ApiService.ApiClient.parseError(it)
                                    view.showCashoutError(error)
                                }
                            }
                        }, {
                            // An error raised in the stream itself, not carried inside a result,
                            // also maps to a default ApiError.
                            view.showCashoutError(ApiError())
                        })
        )
    }

    fun updateUser(userUpdateRequest: UserUpdateRequest) {
        val userId = UserSession.userId ?: return
        disposables.add(
                QApp.apiService.updateUser(userId, userUpdateRequest)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ response ->
                            if (response.isError) view.showUserUpdateError(ApiError())
                            // Handles the reply the same way as requestCashout, through body and
                            // errorBody.
                            response.response()?.let { userUpdateResponse ->
                                userUpdateResponse.body()?.let {
                                    // The user is stored from the reply before the view is told,
                                    // so it is saved before the cashout step starts.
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

    /**
     * Call this from the view's onDestroy; disposing stops pending subscriptions, so no callback
     * reaches a destroyed view.
     */
    fun dispose() {
        disposables.dispose()
    }
}
