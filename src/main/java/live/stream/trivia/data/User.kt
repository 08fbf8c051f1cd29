/*
 * The user as the server sends it, and saveUser, which copies it into UserSession field by field.
 */
package live.stream.trivia.data

import live.stream.trivia.session.UserSession
import java.math.BigDecimal

data class User(
    val id: String,
    val username: String,
    val email: String?,
    val profilePhotoUrl: String?,
    val balance: BigDecimal,
    val heartPieceCount: Int,
    val activeSubscription: Boolean?,
    val admin: Boolean?
) {
    companion object {
        /**
         * Stores the signed-in user in the session; a saved user means the session is logged in.
         */
        fun saveUser(user: User) {
            UserSession.userId = user.id
            UserSession.username = user.username
            UserSession.email = user.email
            UserSession.profilePhotoUrl = user.profilePhotoUrl
            UserSession.balance = user.balance
            UserSession.heartPieces = user.heartPieceCount
            // Null subscription and admin flags are stored as false, since the session keeps plain
            // Booleans.
            UserSession.isSubscribed = user.activeSubscription ?: false
            UserSession.isAdmin = user.admin ?: false
            // Written last, so once the session reads as logged in, the profile fields above are
            // already in the preferences.
            UserSession.isLoggedIn = true
        }
    }
}

data class UserResponse(
    val user: User
)

data class UserUpdateRequest(
    val email: String
)
