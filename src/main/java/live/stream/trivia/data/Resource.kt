package live.stream.trivia.data

import org.joda.time.DateTime
import org.joda.time.Duration

/**
 * A generic class that holds a value with its loading status.
 */
data class Resource<out T>(val status: Status, val data: T?, val errorMessage: String? = null, val errorCode: String? = null) {

    /**
     * Declared in the body, so it is left out of equals, hashCode and toString, and copy() sets a
     * fresh value.
     */
    val created = DateTime.now()

    fun isOlderThan(age: Duration): Boolean {
        return created.plus(age).isBeforeNow
    }

    companion object {
        enum class Status { SUCCESS, ERROR, LOADING }

        /**
         * Creates instance of [Resource] in [Resource.Companion.Status.SUCCESS].
         *
         * @param data - Nullable [T]. Can be `null`.
         */
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        /**
         * Creates instance of [Resource] in [Resource.Companion.Status.ERROR].
         *
         * @param errorMessage - description of the error.
         */
        fun <T> error(errorMessage: String, data: T? = null): Resource<T> = Resource(Status.ERROR, data, errorMessage)

        fun <T> error(err: Exception, data: T? = null): Resource<T> {
            // Only an ApiException keeps its message and errorCode; any other exception becomes
            // "Unknown Error" with a null code.
            val messageAndCode: Pair<String?, String?> = when (err) {
                is ApiException -> Pair(err.message, err.errorCode)
                else ->  Pair("Unknown Error", null)
            }

            return Resource(Status.ERROR, data, messageAndCode.first, messageAndCode.second)
        }

        /**
         * Creates instance of [Resource] in [Resource.Companion.Status.LOADING].
         *
         * @param data - Nullable [T]. Can be `null`.
         */
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)
    }


    val isSuccess get() = status == Status.SUCCESS

    val isError get() = status == Status.ERROR

    val isLoading get() = status == Status.LOADING
}
