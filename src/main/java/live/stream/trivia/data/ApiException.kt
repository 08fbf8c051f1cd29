package live.stream.trivia.data

/**
 * An [ApiError] as a throwable, so [Resource.error] keeps its message and code.
 */
class ApiException(message: String?, val errorCode: String?) : Exception(message)
