/*
 * Device registration record; type defaults to "ANDROID" unless another value is passed.
 */
package live.stream.trivia.data

data class Device(
    val id: String,
    val type: String = "ANDROID",
    val token: String,
    val firebaseRegistrationToken: String
)
