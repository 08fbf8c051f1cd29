/*
 * Callbacks CashoutPresenter uses to report user-update and cashout results to the screen.
 */
package live.stream.trivia.ui.cashout

import live.stream.trivia.data.ApiError

interface CashoutView {

    fun showUserUpdateError(apiError: ApiError)
    fun showCashoutError(apiError: ApiError)
    fun showUserUpdated()
    fun showCashoutSuccess()
}
