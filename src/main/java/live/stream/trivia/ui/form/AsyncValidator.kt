/*
 * Validator that reports an error or null through a callback and can be cancelled.
 */
package live.stream.trivia.ui.form

interface AsyncValidator {

    fun validate(value: String, callback: (String?)->Unit)
    fun cancel()

}
