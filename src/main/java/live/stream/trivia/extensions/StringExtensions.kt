package live.stream.trivia.extensions

/**
 * Return this string, but replaced with [defaultValue] if the string is null or empty.
 */
fun String?.orDefault(defaultValue: String) =
    if (this == null || this.isEmpty()) defaultValue else this


/**
 * Return null if this string is null or empty - else, the string itself.
 */
fun String?.nullIfBlank() =
    if (this == null || this.isEmpty()) null else this
