/*
 * Plain JUnit tests of two form validators: validate returns null for accepted input and otherwise
 * the message given to the constructor.
 */
package live.stream.trivia.login

import live.stream.trivia.ui.form.AlphanumericValidator
import live.stream.trivia.ui.form.EmailValidator
import org.junit.Assert.assertEquals
import org.junit.Test

class FormRulesTest {

    @Test
    fun emailValidator() {
        val email = EmailValidator("bad")
        for (ok in listOf("ann@example.com", "a.b+c@mail.co.uk")) assertEquals(ok, null, email.validate(ok))
        for (bad in listOf("ann@example", "ann smith@x.com", "ann@@x.com", "@x.com", "ann@x.com "))
            assertEquals(bad, "bad", email.validate(bad))
    }

    @Test
    fun alphanumericValidator() {
        val username = AlphanumericValidator("bad")
        // The empty string passes this validator. The first argument of each assertEquals names
        // the input that failed.
        for (ok in listOf("ann", "Ann_42", "")) assertEquals(ok, null, username.validate(ok))
        for (bad in listOf("ann!", "ann smith", "änn", "ann.b")) assertEquals(bad, "bad", username.validate(bad))
    }
}
