/*
 * Koin module that declares view models and list helpers as factories, so each injection builds a
 * new instance with its dependencies resolved by get(). The adapter and layout manager definitions
 * take a Context, plus a listener for the adapter, as runtime parameters supplied by the caller.
 */
package live.stream.trivia.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import live.stream.trivia.ui.ads.NativeAdViewModel
import live.stream.trivia.ui.feed.FeedRecyclerAdapter
import live.stream.trivia.ui.feed.FeedViewModel
import live.stream.trivia.ui.game.GameViewModel
import live.stream.trivia.ui.game.ScheduledGamesViewModel
import live.stream.trivia.ui.subscription.SubscriptionNoticeViewModel
import org.koin.dsl.module

val uiModule = module {

    factory { NativeAdViewModel(get()) }

    factory { FeedViewModel(get()) }

    factory { GameViewModel(get(), get()) }

    factory { ScheduledGamesViewModel(get()) }

    factory { SubscriptionNoticeViewModel(get()) }

    factory { (context: Context, listener: FeedRecyclerAdapter.ItemClickListener) ->
        FeedRecyclerAdapter(context, listener)
    }

    factory { (context: Context) -> LinearLayoutManager(context) }
}
