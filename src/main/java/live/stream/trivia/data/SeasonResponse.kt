/*
 * Response pairing one season with its list of categories.
 */
package live.stream.trivia.data

data class SeasonResponse (
    val season: Season,
    val categories: ArrayList<Category>
)
