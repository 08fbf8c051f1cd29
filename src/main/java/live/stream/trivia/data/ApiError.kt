package live.stream.trivia.data

/**
 * Error body the server sends with a non-2xx status. The defaults are the fallback used when no
 * body can be read.
 */
data class ApiError(
    val errorCode: String = "UNKNOWN_ERROR",
    val errorMessage: String = "An unknown error has occurred",
    val retryable: Boolean = false
) {
    fun toException() = ApiException(errorMessage, errorCode)
}
