/*
 * Callbacks that HomePresenter invokes on the main thread to render scores, the user, a chosen
 * game, and the season with its categories.
 */
package live.stream.trivia.ui.home

import live.stream.trivia.data.Category
import live.stream.trivia.data.GameResponse
import live.stream.trivia.data.Score
import live.stream.trivia.data.Season
import live.stream.trivia.data.User

interface HomeView {
    fun showScores(scores: List<Score>)

    fun showUser(user: User)

    fun showGame(game: GameResponse)

    fun showSeason(season: Season, categories: List<Category>)
}
