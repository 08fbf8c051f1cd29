/*
 * Season with an id, name, start and end times as longs, and an active flag, made Parcelable by
 * hand.
 */
package live.stream.trivia.data

import android.os.Parcel
import android.os.Parcelable

data class Season (
    val id: String,
    val name: String,
    val startDate: Long,
    val endDate: Long,
    val active: Boolean
): Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them; the boolean arrives as an Int, where
     * any non-zero value means true.
     */
    companion object CREATOR : Parcelable.Creator<Season> {
        override fun createFromParcel(parcel: Parcel): Season {
            return Season(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Season?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keep this write order matched to createFromParcel, or values load into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeLong(startDate)
        parcel.writeLong(endDate)
        parcel.writeInt(if (active) 1 else 0)
    }
}
