/*
 * The games list and its entries: GameListResponse wraps a possibly null list of GameResponse, and
 * each GameResponse, with its optional Theme, is Parcelable so it can travel in a Bundle. Both
 * Parcelable types write their fields in declaration order and read them back in that same order,
 * so adding a field means changing both methods at the same position.
 */
package live.stream.trivia.data

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * games is nullable, so an absent list reads differently from an empty one.
 */
data class GameListResponse(
    val games: List<GameResponse>?
)

/**
 * A game as the games list sends it. scheduled is the start time in epoch milliseconds; host is
 * the game server that runs its event feed and takes its answers.
 */
data class GameResponse(
    val id: UUID,
    val streamUrl: String,
    val reward: Double,
    val host: String?,
    val adCode: String?,
    val eligible: Boolean?,
    val subscriberOnly: Boolean?,
    val active: Boolean,
    val theme: Theme?,
    val scheduled: Long,
    val notEligibleMessage: String?,
    val customRewardText: String?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<GameResponse> {
        override fun createFromParcel(parcel: Parcel): GameResponse {
            // The read order must match writeToParcel.
            return GameResponse(
                UUID.fromString(parcel.readString()),
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
                parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
                parcel.readInt() != 0,
                parcel.readParcelable(Theme::class.java.classLoader),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<GameResponse?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The UUID goes as its string form; createFromParcel parses it back with UUID.fromString,
        // which throws on a malformed value.
        parcel.writeString(id.toString())
        parcel.writeString(streamUrl)
        parcel.writeDouble(reward)
        parcel.writeString(host)
        parcel.writeString(adCode)
        // writeValue tags each value with its type, so a null Boolean and false stay distinct, and
        // readValue's result is cast back to Boolean?.
        parcel.writeValue(eligible)
        parcel.writeValue(subscriberOnly)
        // active is non-null, so it goes as an int, 1 for true and 0 for false, and is read back
        // as readInt() != 0.
        parcel.writeInt(if (active) 1 else 0)
        // writeParcelable writes the class name before the fields, or a null marker when theme is
        // null, so readParcelable needs Theme's class loader and returns null for a missing theme.
        parcel.writeParcelable(theme, flags)
        parcel.writeLong(scheduled)
        parcel.writeString(notEligibleMessage)
        parcel.writeString(customRewardText)
    }
}

/**
 * Colours are "#RRGGBB" codes; any field may be missing.
 */
data class Theme(
    val displayName: String?,
    val textColorCode: String?,
    val altTextColorCode: String?,
    val defaultColorCode: String?,
    val backgroundImageUrl: String?,
    val scheduleBackgroundImageUrl: String?,
    val networkBadgeUrl: String?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Theme> {
        override fun createFromParcel(parcel: Parcel) = Theme(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<Theme?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        parcel.writeString(textColorCode)
        parcel.writeString(altTextColorCode)
        parcel.writeString(defaultColorCode)
        parcel.writeString(backgroundImageUrl)
        parcel.writeString(scheduleBackgroundImageUrl)
        parcel.writeString(networkBadgeUrl)
    }
}
