/*
 * Passes a value only when the whole string matches the regex; otherwise returns the fixed error
 * message.
 */
package live.stream.trivia.ui.form

open class RegexValidator(
    private val regex: Regex,
    private val errorMessage: String
): Validator {

    override fun validate(value: String): String? {
        return if (regex.matches(value)) {
            null
        } else {
            errorMessage
        }
    }

}
