/*
 * Score value tied to a category id held as a string.
 */
package live.stream.trivia.data

data class Score(
    val categoryId: String,
    val score: Int
)
