/*
 * Reads a string attribute, or returns the given default when it is unset.
 */
package live.stream.trivia.extensions

import android.content.res.TypedArray

fun TypedArray.getStringOrDefault(id: Int, default: String) : String {
    return if (hasValue(id)) {
        this.getString(id)
    } else {
        default
    }
}
