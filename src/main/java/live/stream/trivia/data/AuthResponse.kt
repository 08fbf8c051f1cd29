/*
 * Pairs the OAuth access and refresh tokens with the user.
 */
package live.stream.trivia.data

data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String
)

data class AuthResponse(
    val oauth: OAuthTokens,
    val user: User
)
