/*
 * Accepts only ASCII letters, digits and underscores; the empty string also passes.
 */
package live.stream.trivia.ui.form

class AlphanumericValidator(
        errorMessage: String
): RegexValidator(regex = Regex("[a-zA-Z0-9_]*"), errorMessage = errorMessage)
