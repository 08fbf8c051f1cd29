/*
 * Response wrapping the list of per-category season scores.
 */
package live.stream.trivia.data

data class SeasonScoreResponse (
    val scores: List<Score>
)
