/*
 * Builds a flat card list for a RecyclerView from games, native ads keyed by code, and an optional
 * second ad. Each setter stores its input and calls refreshItems, which rebuilds the whole list
 * and notifies a full change, so the setters may arrive in any order. Until setGames is first
 * called, the feed holds a single loading card. After that, an empty game list yields one no-games
 * card. Stable ids are on, and each id comes from the card itself.
 */
package live.stream.trivia.ui.home.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Resource
import live.stream.trivia.ui.home.HomeActivity

class HomeFeedAdapter(private val context: HomeActivity, private val cardWidth: Int) :
        RecyclerView.Adapter<BaseCardViewHolder>() {
    init {
        // With stable ids, getItemId must return the same id for the same card across the full
        // rebuilds that refreshItems performs.
        this.setHasStableIds(true)
    }

    /**
     * Stays false until the first setGames call, even one with an empty list; while false the feed
     * shows only the loading card and ignores the second ad.
     */
    private var initialLoadDone = false

    /** A list that holds the data we are using to populate the adapter. */
    private var items: List<CardItem> = listOf()

    private var games: List<GameResponse> = listOf()

    /**
     * A game whose adCode has no entry here is shown as a loading card.
     */
    private var ads: Map<String, Resource<UnifiedNativeAd?>> = mapOf()

    /**
     * Null until setSecondAd is called; once games have loaded it is placed at index 1.
     */
    private var secondAd: Resource<UnifiedNativeAd?>? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // The ordinal, not the enum's constructor value, is what onCreateViewHolder switches on.
        return item.type.ordinal
    }

    override fun getItemId(position: Int): Long {
        return items[position].itemId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCardViewHolder {
        return when (viewType) {
            CardType.GAME.ordinal -> {
                GameViewHolder.Factory.create(context, parent, cardWidth)
            }
            CardType.AD.ordinal -> {
                AdViewHolder.Factory.create(context, parent, cardWidth)
            }
            CardType.LOADING.ordinal -> {
                LoadingViewHolder.Factory.create(context, parent, cardWidth)
            }
            CardType.NO_GAMES.ordinal -> {
                NoGamesViewHolder.Factory.create(context, parent, cardWidth)
            }
            else -> {
                // getItemViewType only yields the four CardType ordinals, so any other value is
                // rejected.
                throw Error("Unrecognized viewType provided to onCreateViewHolder: $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: BaseCardViewHolder, position: Int) {
        val card: CardItem = items[position]
        // The casts rely on the holder having been created from this card's own type; loading
        // holders need no binding.
        if (holder is NoGamesViewHolder) {
            holder.bindLogo()
        } else if (holder is GameViewHolder) {
            holder.bind((card as GameItem).game)
        } else if (holder is AdViewHolder) {
            holder.bind((card as AdItem).getAd())
        }
    }

    override fun onViewRecycled(holder: BaseCardViewHolder) {
        super.onViewRecycled(holder)
        holder.clearImage()
    }

    fun setGames(refreshedGames: List<GameResponse>) {
        // Only the first 10 games are kept; for example, 14 refreshed games give 10 game-derived
        // cards, plus any second-ad card.
        this.games = refreshedGames.take(10)
        this.initialLoadDone = true
        refreshItems()
    }

    fun setAds(refreshedAds: Map<String, Resource<UnifiedNativeAd?>>) {
        this.ads = refreshedAds
        refreshItems()
    }

    fun setSecondAd(ad: Resource<UnifiedNativeAd?>) {
        this.secondAd = ad
        refreshItems()
    }

    private fun refreshItems() {
        val newItems: ArrayList<CardItem> = ArrayList()
        if (!initialLoadDone) {
            newItems.add(LoadingItem("INITIAL_LOAD"))
        } else if (games.isEmpty()) {
            newItems.add(NoGamesItem())
        } else {
            games.forEach {
                // A game with an adCode becomes an ad card when its ad has data, falls back to a
                // plain game card when the ad errored, and otherwise shows a loading card keyed by
                // the game id; e.g. code present but ad still loading gives LoadingItem(id).
                if (it.adCode != null) {
                    val ad: Resource<UnifiedNativeAd?>? = ads[it.adCode]
                    val data: UnifiedNativeAd? = ad?.data
                    if (data != null) {
                        newItems.add(AdItem(data, it.id.toString()))
                    } else if (ad != null && ad.isError) {
                        newItems.add(GameItem(it))
                    } else {
                        newItems.add(LoadingItem(it.id.toString()))
                    }
                } else {
                    newItems.add(GameItem(it))
                }
            }
        }
        if (initialLoadDone) {
            val ad: Resource<UnifiedNativeAd?>? = secondAd
            if (ad != null) {
                val data: UnifiedNativeAd? = ad.data
                if (data != null) {
                    // Index 1 is always valid here, because each game adds exactly one card and an
                    // empty list adds the no-games card; games [A,B,C] become [A, ad, B, C], one
                    // game gives [A, ad].
                    newItems.add(1, AdItem(data, "SECOND_CARD_AD"))
                } else if (ad.isLoading) {
                    newItems.add(1, LoadingItem("SECOND_CARD_AD"))
                }
            }
        }
        items = newItems
        notifyDataSetChanged()
    }
}
