/*
 * Presenter for the home screen. It fetches category scores, the season with its categories, and
 * the user from QApp.apiService on the io scheduler, and delivers results to HomeView on the main
 * thread. A failed request or a response with no body is dropped silently, so the view keeps its
 * current content. The user load also copies balance, heart pieces and subscription state into
 * UserSession. Each fetch subscription is added to one CompositeDisposable. dispose() cancels
 * those fetches, and the presenter cannot be reused afterwards.
 */
package live.stream.trivia.ui.home

import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import live.stream.trivia.QApp
import live.stream.trivia.data.Device
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.SeasonResponse
import live.stream.trivia.data.SeasonScoreResponse
import live.stream.trivia.data.UserResponse
import live.stream.trivia.session.UserSession
import live.stream.trivia.util.DeviceChecker
import retrofit2.adapter.rxjava2.Result

class HomePresenter(private val homeView: HomeView) {
    private val disposables = CompositeDisposable()

    /**
     * Each ignorer swallows the stream's error, so a failed call leaves the view unchanged.
     */
    private object SeasonErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // no-op
        }
    }

    private object ScoresErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // no-op
        }
    }

    private object UserErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // no-op
        }
    }

    fun getHomeView(): HomeView {
        return homeView
    }

    fun onGameSelected(game: GameResponse) {
        // Only an explicit true blocks the game, so a null subscriberOnly counts as open. A
        // blocked selection returns without telling the view.
        if (game.subscriberOnly == true && !UserSession.isSubscribed) {
            return
        }
        homeView.showGame(game)
    }

    fun loadSeasonScores() {
        // With the Retrofit Result wrapper, response() is null when the call failed with an
        // exception, and body() is null for an error status. In both cases the let block is
        // skipped.
        val disposable = QApp.apiService.getCategoryScores()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result: Result<SeasonScoreResponse> ->
                    result.response()?.body()?.let {
                        this.homeView.showScores(it.scores)
                    }

                }, ScoresErrorIgnorer)
        disposables.add(disposable)
    }

    fun loadSeasons() {
        val disposable = QApp.apiService.getSeason("true", "true")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result: Result<SeasonResponse> ->
                    result.response()?.body()?.let {
                        // The general category is always shown first
                        val categoryWithGEN = it.categories.firstOrNull { category -> category.code == "GEN" }
                        categoryWithGEN?.let { category ->
                            it.categories.remove(category)
                            it.categories.add(0, category)
                        }
                        this.homeView.showSeason(it.season, it.categories)
                    }
                }, SeasonErrorIgnorer)
        disposables.add(disposable)
    }

    fun loadUser() {
        // With no userId in the session, no request is made and the view is not updated.
        UserSession.userId?.let { userId ->
            val disposable = QApp.apiService.getUser(userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ result: Result<UserResponse> ->
                        result.response()?.body()?.let {
                            val user = it.user
                            UserSession.balance = user.balance
                            UserSession.heartPieces = user.heartPieceCount
                            // A null activeSubscription is stored as not subscribed.
                            UserSession.isSubscribed = user.activeSubscription ?: false
                            homeView.showUser(user)
                        }
                    }, UserErrorIgnorer)
            disposables.add(disposable)
        }
    }

    fun registerDevice() {
        val token = FirebaseInstanceId.getInstance().token
        if (UserSession.shouldRegisterDevice) {
            val device = createDevice()
            // The flag is cleared even when the token or device is missing, so registration is not
            // attempted again until something sets shouldRegisterDevice back to true.
            if (token != null && device != null) {
                QApp.apiService.registerDevice(device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe()
            }
            UserSession.shouldRegisterDevice = false
        }
    }

    /**
     * Returns null when there is no token or the device id is empty.
     */
    fun createDevice(): Device? {
        val token = FirebaseInstanceId.getInstance().token
        val deviceId = DeviceChecker.getDeviceId()
        // The same token fills both the token and firebaseRegistrationToken fields. An empty
        // device id also yields null.
        return if (token == null || deviceId.isEmpty()) null else Device(deviceId, token = token, firebaseRegistrationToken = token)
    }

    fun dispose() {
        // A disposed CompositeDisposable immediately disposes anything added later, so load calls
        // made after this have no effect.
        disposables.dispose()
    }
}
