/*
 * Synchronous check returning an error message, or null when the value passes.
 */
package live.stream.trivia.ui.form

interface Validator {

    fun validate(value: String): String?

}
