package live.stream.trivia

import android.app.Application
import android.content.Context
import live.stream.trivia.api.ApiService
import live.stream.trivia.billing.SubscriptionBilling
import live.stream.trivia.data.dataModule
import live.stream.trivia.fcm.AirshipPushInitializer
import live.stream.trivia.ui.uiModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The application: starts Koin with the app's modules, push notifications and billing once per
 * process, and gives the app-wide context and API service to code that has neither.
 */
class QApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A host that creates the application again in one process (tests) gets a fresh context.
        stopKoin()
        startKoin {
            androidContext(this@QApp)
            modules(dataModule, uiModule)
        }
        AirshipPushInitializer.initialize()
        SubscriptionBilling.refreshPurchases()
    }

    companion object {
        lateinit var instance: QApp
            private set

        val context: Context
            get() = instance

        val apiService: ApiService
            get() = ApiService.apiService
    }
}
