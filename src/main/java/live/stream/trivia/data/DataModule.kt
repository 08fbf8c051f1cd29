/*
 * Registers the API service and the repositories as Koin singletons, so each definition is created
 * once per Koin container and shared by everything that injects it.
 */
package live.stream.trivia.data

import live.stream.trivia.api.ApiService
import live.stream.trivia.data.repository.LiveGameRepository
import live.stream.trivia.data.repository.NativeAdRepository
import live.stream.trivia.data.repository.ScheduledGamesRepository
import live.stream.trivia.data.repository.SubscriptionRepository
import live.stream.trivia.data.repository.UserRepository

import org.koin.dsl.module

val dataModule = module {
    single { ApiService.apiService }
    single { LiveGameRepository() }
    single { NativeAdRepository() }
    single {
        // get() resolves the constructor argument by type from the definitions loaded into Koin.
        ScheduledGamesRepository(get())
    }
    single { SubscriptionRepository() }
    single {
        UserRepository(get())
    }
}
