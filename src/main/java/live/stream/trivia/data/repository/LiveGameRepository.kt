package live.stream.trivia.data.repository

import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.RequestInterceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Gives live games. Their feeds share one client, which sends the user's uid and token.
 */
class LiveGameRepository {

    /**
     * No read timeout: the feed stays open and can be quiet for a whole question phase.
     */
    private val feedClient = OkHttpClient.Builder()
            .addInterceptor(RequestInterceptor())
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

    /**
     * Each call joins the game's feed anew; the caller destroys the LiveGame when done with it.
     */
    fun getLiveGame(gameResponse: GameResponse): LiveGame = LiveGame(gameResponse, feedClient)
}
