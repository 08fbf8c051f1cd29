/*
 * Login credentials and the request bodies built from them: the two Parcelable logins can travel
 * in a Bundle or Intent, and AuthData, LoginAuthData and SignupAuthData wrap them with a Device
 * and, for sign-up, the username, email and opt-in.
 */
package live.stream.trivia.data

import android.os.Parcel
import android.os.Parcelable

data class FacebookLogin(
    val userId: String,
    val token: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<FacebookLogin> {
        /**
         * Reads the two strings in the order writeToParcel writes them; the !! would throw on a
         * null, which the non-null fields never write.
         */
        override fun createFromParcel(parcel: Parcel) = FacebookLogin(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<FacebookLogin?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(token)
    }
}

data class AccountKitLogin(
    val accountId: String,
    val token: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<AccountKitLogin> {
        override fun createFromParcel(parcel: Parcel) = AccountKitLogin(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<AccountKitLogin?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountId)
        parcel.writeString(token)
    }
}

/**
 * One of the two credentials is set, the other null.
 */
data class AuthData(
    val facebook: FacebookLogin?,
    val accountKit: AccountKitLogin?
)

/**
 * Both logins default to null, so a caller names only the one it has; device has no default and
 * must be passed, even as null.
 */
data class LoginAuthData(
    val facebook: FacebookLogin? = null,
    val accountKit: AccountKitLogin? = null,
    val device: Device?
)

data class SignupAuthData(
    val authData: AuthData,
    val username: String,
    val email: String?,
    val receiveOptIn: Boolean,
    val device: Device?
)
