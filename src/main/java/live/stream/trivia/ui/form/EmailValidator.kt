package live.stream.trivia.ui.form

/**
 * A local part, "@", and a domain with at least one dot; no spaces and one "@" only.
 */
class EmailValidator(
        errorMessage: String
): RegexValidator(regex = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), errorMessage = errorMessage)
