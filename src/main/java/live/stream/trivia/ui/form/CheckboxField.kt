/*
 * Compound view that inflates a label, description and checkbox and exposes them as properties.
 * These read and write the child views directly, so the class holds no state of its own. XML
 * attributes seed the description, checked state and label, and a click anywhere on the row
 * toggles the box.
 */
package live.stream.trivia.ui.form

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import live.stream.thequk.R
import live.stream.trivia.R.id.checkbox
import live.stream.trivia.R.id.description
import live.stream.trivia.R.id.label
import live.stream.trivia.R.styleable as Styleable
import live.stream.trivia.extensions.getStringOrDefault

class CheckboxField @JvmOverloads constructor(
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
            // An empty description is set to GONE so the row takes no space.
            findViewById<TextView>(description).visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE

            invalidate()
            requestLayout()
        }

    var isChecked: Boolean
        get() = findViewById<AppCompatCheckBox>(checkbox).isChecked
        set(value) {
            findViewById<AppCompatCheckBox>(checkbox).isChecked = value
            invalidate()
            requestLayout()
        }

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        // Inflation must come before the attribute handling, since each property setter looks its
        // child up by id.
        LayoutInflater.from(context).inflate(R.layout.field_checkbox, this)

        if (attrs != null) {
            val styleAttrs = context.theme.obtainStyledAttributes(attrs, Styleable.CheckboxField, 0, 0)
            try {
                // Missing attributes fall back to an empty description, an unchecked box and a
                // placeholder label.
                this.descriptionText = styleAttrs.getStringOrDefault(R.styleable.CheckboxField_cb_description, "")

                this.isChecked = styleAttrs.getBoolean(R.styleable.CheckboxField_cb_checked, false)
                this.labelText = styleAttrs.getStringOrDefault(R.styleable.CheckboxField_cb_label, "Checkbox Label")

            } finally {
                // Recycling in finally releases the TypedArray even if reading an attribute
                // throws.
                styleAttrs.recycle()
            }
        }

        // In the layout editor setup stops here, so no click listener is attached.
        if (isInEditMode) return

        this.setOnClickListener {
            this.isChecked = !this.isChecked
        }

    }

}
