package live.stream.trivia.extensions

import live.stream.trivia.api.ApiService.ApiClient
import live.stream.trivia.data.ApiError
import retrofit2.Response

/**
 * Return the body of a successful response. Otherwise throw the parsed error body as an exception,
 * or a default API error when there is no error body.
 */
fun <T> Response<T>.unwrapBody(defaultMessage: String = "Unknown Error"): T? {
    // A successful response can still have a null body, so callers must handle null. Any non-2xx
    // status throws instead of returning.
    if (isSuccessful)
        return body()

    return errorBody()?.let {
        throw ApiClient.parseError(it).toException()
    } ?: throw ApiError().toException()
}
