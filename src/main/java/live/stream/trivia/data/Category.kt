/*
 * Leaderboard data that can be passed as Parcelables: a Category carries its scores as
 * LeaderboardEntry items, and each type writes its fields to a Parcel in a fixed order that its
 * CREATOR reads back in the same order.
 */
package live.stream.trivia.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A leaderboard category of the season; code "GEN" is the general one. reward is the prize pot
 * shared by its winners.
 */
data class Category(
    val id: String,
    val code: String,
    val name: String,
    val iconImageUrl: String,
    val reward: Double,
    val leaderboard: List<LeaderboardEntry>?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Category> {
        /**
         * createTypedArrayList returns null when writeTypedList was given a null list, so a
         * missing leaderboard survives the round trip as null rather than as an empty list.
         */
        override fun createFromParcel(parcel: Parcel) = Category(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.createTypedArrayList(LeaderboardEntry)
        )

        override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(iconImageUrl)
        parcel.writeDouble(reward)
        parcel.writeTypedList(leaderboard)
    }
}

data class LeaderboardEntry(
    val username: String,
    val score: Int,
    val profilePicUrl: String?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<LeaderboardEntry> {
        /**
         * profilePicUrl is read without !!, so a null picture survives the round trip, while
         * username must be present.
         */
        override fun createFromParcel(parcel: Parcel) =
            LeaderboardEntry(parcel.readString()!!, parcel.readInt(), parcel.readString())

        override fun newArray(size: Int): Array<LeaderboardEntry?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(username)
        parcel.writeInt(score)
        parcel.writeString(profilePicUrl)
    }
}
