/*
 * Robolectric tests of SignupActivity, which starts with an AccountKitLogin extra and walks
 * through email, username and referral steps. The one createAccountButton advances each step and
 * finally creates the account on StubServer. Field helpers read an InputField's TextInputLayout
 * error and fake a loss of focus through the EditText's listener. Username checks are
 * asynchronous, so the tests wait for isValidationPending to clear before asserting.
 */
package live.stream.trivia.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import live.stream.thequk.R
import live.stream.trivia.TestHost
import live.stream.trivia.waitFor
import live.stream.trivia.data.AccountKitLogin
import live.stream.trivia.data.ApiError
import live.stream.trivia.session.UserSession
import live.stream.trivia.stub.StubServer
import live.stream.trivia.ui.form.AvailabilityValidator
import live.stream.trivia.ui.form.InputField
import live.stream.trivia.ui.home.HomeActivity
import live.stream.trivia.ui.signup.SignupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class SignupTest {

    @Before
    fun setUp() {
        TestHost.start()
        StubServer.reset()
    }


    /**
     * The account id picks the server's case: ak-300001 is new, ak-300002 is refused for its
     * country prefix, and ak-200004 is already registered.
     */
    private fun signup(accountId: String) = Robolectric.buildActivity(SignupActivity::class.java,
            Intent().putExtra(SignupActivity.accountKitLoginKey, AccountKitLogin(accountId, "ak-token"))).setup().get()

    private fun SignupActivity.field(id: Int) = findViewById<InputField>(id)
    private fun SignupActivity.button() = findViewById<Button>(R.id.createAccountButton)
    private fun InputField.error() = findViewById<TextInputLayout>(R.id.inputLayout).error?.toString()
    /**
     * Calls the EditText's focus-change listener with hasFocus false, which is the path that shows
     * a deferred format error.
     */
    private fun InputField.blur() = findViewById<EditText>(R.id.input).let { it.onFocusChangeListener.onFocusChange(it, false) }

    /** Types a username and waits for its availability check. */
    private fun SignupActivity.username(name: String) {
        field(R.id.usernameField).setText(name)
        // Returns only after the availability request has answered, so the field error and the
        // button state are settled.
        assertTrue(waitFor { !field(R.id.usernameField).isValidationPending })
    }

    @Test
    fun signsUpThroughTheSteps() {
        val a = signup("ak-300001")
        val email = a.field(R.id.emailField)
        // email format: the error waits until the field loses focus, and is dropped once emptied
        email.setText("ann@example")
        email.setText("")
        email.blur()
        assertNull(email.error())
        email.setText("ann@example")
        assertNull(email.error())
        // While the email is malformed the button stays disabled, even though the error is not
        // shown yet.
        assertFalse(a.button().isEnabled)
        email.blur()
        assertEquals(a.getString(R.string.error_malformed_email), email.error())
        // Once the text is valid, the error clears at once without waiting for blur, and the
        // button is enabled.
        email.setText("ann@example.com")
        assertNull(email.error())
        assertTrue(a.button().isEnabled)
        a.button().performClick()

        // username: alphanumeric at once, then availability (HEAD users/{name})
        val username = a.field(R.id.usernameField)
        assertEquals(View.VISIBLE, username.visibility)
        assertFalse(a.button().isEnabled)
        // The alphanumeric rule shows its error as soon as the text is typed. alice already exists
        // on the server, so the HEAD check reports that name as unavailable.
        username.setText("ann!")
        assertEquals(a.getString(R.string.error_malformed_username), username.error())
        a.username("alice")
        assertEquals(a.getString(R.string.error_username_unavailable), username.error())
        assertFalse(a.button().isEnabled)
        a.username("ann")
        assertNull(username.error())
        assertTrue(a.button().isEnabled)
        // Being enabled also shows as full opacity.
        assertEquals(1f, a.button().alpha)
        a.button().performClick()

        // referral: an unknown code is shown on the field; a known one creates the account
        val referral = a.field(R.id.referralField)
        // On the last step the button reads create_account. An unknown referral code comes back
        // from the server as an error on the referral field, and an existing username as the code
        // creates the account and opens Home.
        assertEquals(a.getString(R.string.create_account), a.button().text.toString())
        referral.setText("nobody")
        a.button().performClick()
        assertTrue(waitFor { referral.error() != null })
        assertEquals(a.getString(R.string.error_invalid_referral_code), referral.error())
        referral.setText("alice")
        a.button().performClick()
        var home: Intent? = null
        assertTrue(waitFor { shadowOf(a).nextStartedActivity?.also { home = it } != null })
        assertEquals(HomeActivity::class.java.name, home!!.component?.className)
        assertEquals("ann", UserSession.username)
        assertTrue(UserSession.isLoggedIn)
        assertEquals("ann@example.com", StubServer.user("ann")!!.email)
    }

    @Test
    fun unsupportedCountryShowsToast() {
        // The server refuses this account's number for its country prefix. The refusal shows as a
        // toast, the button is enabled again for a retry, and no user is created.
        val a = signup("ak-300002")
        a.field(R.id.emailField).setText("sam@example.com")
        a.button().performClick()
        a.username("sam")
        a.button().performClick()
        // The first click moves to the referral step and the second submits with the referral left
        // empty.
        a.button().performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(a.getString(R.string.error_invalid_country_prefix), ShadowToast.getTextOfLatestToast())
        assertTrue(a.button().isEnabled)
        assertNull(StubServer.user("sam"))
    }

    /** Any other refusal, and a request that gets no reply, shows its message and enables the button again. */
    @Test
    fun otherRefusalAndFailedRequestReenableTheButton() {
        val a = signup("ak-200004") // already registered
        a.field(R.id.emailField).setText("kim@example.com")
        a.button().performClick()
        a.username("kim")
        a.button().performClick()
        a.button().performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("This account is already registered", ShadowToast.getTextOfLatestToast())
        assertTrue(a.button().isEnabled)

        // With StubServer stopped the retry gets no reply. The button stays disabled while the
        // request is pending, and the second toast shows ApiError's default message.
        StubServer.stop()
        a.button().performClick()
        assertFalse(a.button().isEnabled)
        assertTrue(waitFor { ShadowToast.shownToastCount() == 2 })
        assertEquals(ApiError().errorMessage, ShadowToast.getTextOfLatestToast())
        assertTrue(a.button().isEnabled)
    }

    @Test
    fun availabilityAnswersOnlyTheLatestCheck() {
        // Answers are awaited by polling, and the list is synchronized because callbacks may add
        // to it from another thread.
        val answers = Collections.synchronizedList(mutableListOf<String>())
        val validator = AvailabilityValidator("taken")
        validator.validate("alice") { answers.add("alice: $it") }
        // Starting nobody's check before alice's has answered drops alice's answer, so only
        // nobody's null (available) arrives. bob is checked afterwards and reported taken, which
        // leaves exactly two answers in that order.
        validator.validate("nobody") { answers.add("nobody: $it") }
        assertTrue(waitFor { answers.isNotEmpty() })
        validator.validate("bob") { answers.add("bob: $it") }
        assertTrue(waitFor { answers.size == 2 })
        assertEquals(listOf("nobody: null", "bob: taken"), answers)
    }
}
