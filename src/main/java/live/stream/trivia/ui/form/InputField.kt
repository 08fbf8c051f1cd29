/*
 * Form field that wraps a labelled TextInputLayout and validates its text as it changes and when
 * it loses focus. validate runs the synchronous validators in order up to the first error, then
 * the optional async validator. It publishes the outcome through isValid and isValidationPending,
 * whose change listeners fire only when a value flips. Errors from non-immediate validators found
 * while typing are held back and shown on blur. Validators added after text is entered take effect
 * only once the text changes, because validate skips work when non-empty text equals the last
 * value it checked.
 */
package live.stream.trivia.ui.form

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import live.stream.thequk.R
import live.stream.trivia.R.id.description
import live.stream.trivia.R.id.input
import live.stream.trivia.R.id.inputLayout
import live.stream.trivia.R.id.label
import live.stream.trivia.R.id.requiredIndicator
import live.stream.trivia.R.styleable as Styleable
import live.stream.trivia.extensions.getStringOrDefault

class InputField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?

) : RelativeLayout(context, attrs) {

    var labelText: CharSequence
        get() = findViewById<TextView>(label).text
        set(value) {
            findViewById<TextView>(label).text = value
            invalidate()
            requestLayout()
        }

    var descriptionText: CharSequence
        get() = findViewById<TextView>(description).text
        set(value) {
            findViewById<TextView>(description).text = value
            findViewById<TextView>(description).visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE

            invalidate()
            requestLayout()
        }

    var hintText: CharSequence
        get() = findViewById<EditText>(input).hint
        set(value) {
            findViewById<EditText>(input).hint = value
            invalidate()
            requestLayout()
        }

    /**
     * Updates the flag and indicator only; isValid keeps its old value until validate runs again.
     */
    fun setRequired(value: Boolean){
        this.required = value
        findViewById<TextView>(requiredIndicator).text = context.getString(
            if (value) R.string.field_required
            else R.string.field_optional
        )
        invalidate()
        requestLayout()
    }

    var text: Editable
        get() = findViewById<EditText>(input).text
        set(value) {
            findViewById<EditText>(input).setText(value)
            invalidate()
            requestLayout()
        }

    var inputType: Int
        get() = findViewById<EditText>(input).inputType
        set(value) {
            findViewById<EditText>(input).inputType = value
        }

    /**
     * Listeners are told only when the value actually changes, so repeated equal results stay
     * silent.
     */
    var isValid = false
        private set(value) {
            if (value != field) {
                field = value
                changeListeners.forEach { it(this) }
            }
        }

    /**
     * True while an async check is outstanding; cleared by its callback, by a new edit, or by
     * setting a new async validator.
     */
    var isValidationPending = false
        private set(value) {
            if (value != field) {
                field = value
                changeListeners.forEach { it(this) }
            }
        }

    private var required: Boolean = false
    /**
     * Set after the first edit or blur; only then does empty required input turn the indicator to
     * the accent colour.
     */
    private var dirty: Boolean = false
    /**
     * Text of the last validation; starting as null means the first non-empty text is always
     * checked.
     */
    private var lastValue: String? = null
    /**
     * An error held back while typing, shown by showPendingError on blur and null otherwise.
     */
    private var errorMessage: String? = null

    private val validators: MutableList<ValidatorEntry> = mutableListOf()
    private var asyncValidator: AsyncValidatorHolder? = null

    private val changeListeners: MutableList<(InputField) -> Unit> = mutableListOf()

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.field_input, this)

        if (attrs != null) {
            val styleAttrs = context.theme.obtainStyledAttributes(attrs, Styleable.InputField, 0, 0)
            try {
                this.labelText = styleAttrs.getStringOrDefault(R.styleable.InputField_label, "Form Label")
                this.descriptionText = styleAttrs.getStringOrDefault(R.styleable.InputField_description, "")
                this.hintText = styleAttrs.getStringOrDefault(R.styleable.InputField_hint, "")
                this.setRequired (styleAttrs.getBoolean(R.styleable.InputField_required,false))

                // A negative value means no limit; for example, 20 installs a single
                // LengthFilter(20), replacing any earlier filters.
                val maxLength = styleAttrs.getInteger(R.styleable.InputField_maxLength, -1)
                if (maxLength > -1) {
                    findViewById<EditText>(input).filters = arrayOf(InputFilter.LengthFilter(maxLength))
                }
            } finally {
                styleAttrs.recycle()
            }
        }

        if (isInEditMode) return

        // Letting the container take focus is what allows onFocusChanged to pass focus on to the
        // EditText.
        isFocusableInTouchMode = true
        isFocusable = true
        isClickable = true

        // No validators are registered yet, so for empty text this only sets isValid to the
        // inverse of required.
        this.validate(false)

        findViewById<EditText>(input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit cancels any running async check before revalidating with userEditing true,
            // which defers errors from non-immediate validators.
            override fun afterTextChanged(text: Editable?) {
                this@InputField.dirty = true
                this@InputField.asyncValidator?.validator?.cancel()
                this@InputField.isValidationPending = false
                this@InputField.validate(true)
            }
        })

        findViewById<EditText>(input).onFocusChangeListener = View.OnFocusChangeListener { _, isFocused ->
            if (isFocused) return@OnFocusChangeListener
            // Example: typing ab! under a non-immediate alphanumeric validator stores the error;
            // on blur the text is unchanged, validate returns early, and showPendingError displays
            // it.
            this@InputField.dirty = true
            this@InputField.validate(false)
            this@InputField.showPendingError()
        }
    }

    fun setText(text: String) {
        // Goes through the EditText, so the text watcher fires and validation runs as for typed
        // input.
        findViewById<EditText>(input).setText(SpannableStringBuilder(text))
    }

    /**
     * Validators run in the order added; immediate ones show their error even while the user
     * types.
     */
    fun addValidator(validator: Validator, immediate: Boolean) {
        this.validators.add(ValidatorEntry(validator, immediate))
    }

    /**
     * Replaces any earlier async validator, cancelling its outstanding check first.
     */
    fun setAsyncValidator(validator: AsyncValidator) {
        asyncValidator?.validator?.cancel()
        this.isValidationPending = false

        this.asyncValidator = AsyncValidatorHolder(validator)
    }

    fun validate(userEditing: Boolean = false) {
        val nextValue = findViewById<EditText>(input).text.toString()
        // Empty text skips every validator and is valid exactly when not required; a deferred
        // error is dropped too. The required indicator turns accent only once the field has been
        // edited or blurred.
        if (nextValue.isEmpty()) {
            clearError()
            this.errorMessage = null
            if (this.dirty && this.required) {
                findViewById<TextView>(requiredIndicator).setTextColor(resources.getColor(R.color.colorAccent))
            }

            isValid = !required
            lastValue = nextValue
            return
        }

        // Non-empty text always resets the indicator to its non-accent colour.
        findViewById<TextView>(requiredIndicator).setTextColor(resources.getColor(R.color.white_70p_transparent))
        // Unchanged text keeps whatever result and deferred error the previous run left.
        if (nextValue == lastValue) {
            return
        }
        lastValue = nextValue

        // The first failing validator wins; later ones and the async check are skipped.
        for (it in this.validators) {
            val error = it.validator.validate(nextValue)
            if (error != null) {
                setError(error, it.immediate || !userEditing)
                return
            }
        }

        val asyncValidator = this.asyncValidator?.validator
        if (asyncValidator != null) {
            // While waiting, the visible error is cleared, but isValid keeps its previous value
            // until the callback runs.
            this.isValidationPending = true
            clearError()
            asyncValidator.validate(nextValue) {
                this.isValidationPending = false
                // setError defaults to immediate, so the async result is shown straight away.
                setError(it)
            }
            return
        }

        // All checks passed, so the field becomes valid and any shown error is removed.
        setError(null)
    }

    fun addChangeListener(listener: (InputField)->Unit) {
        this.changeListeners.add(listener)
    }

    /**
     * Immediate errors are shown at once and drop any deferred one; otherwise the error is stored
     * and the visible one hidden. Either way, isValid follows whether error is null.
     */
    fun setError(error: String?, immediate: Boolean = true) {
        if (immediate) {
            this.errorMessage = null
            findViewById<TextInputLayout>(inputLayout).error = error
            findViewById<TextInputLayout>(inputLayout).isErrorEnabled = error != null
        } else {
            this.errorMessage = error
            clearError()
        }
        this.isValid = error == null
    }

    /**
     * Shows a deferred error once and then forgets it.
     */
    private fun showPendingError() {
        if (this.errorMessage != null) {
            findViewById<TextInputLayout>(inputLayout).error = this.errorMessage
            this.errorMessage = null
        }
    }

    private fun clearError() {
        findViewById<TextInputLayout>(inputLayout).error = null
        findViewById<TextInputLayout>(inputLayout).isErrorEnabled = false
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) {
            // Forwards focus to the inner EditText so it receives the input.
            findViewById<EditText>(input).requestFocus()
        }
    }

    fun cancelAsyncValidation() {
        this@InputField.asyncValidator?.validator?.cancel()
    }

    private class ValidatorEntry(
        val validator: Validator,
        val immediate: Boolean
    )

    private class AsyncValidatorHolder(
        val validator: AsyncValidator
    )

}
