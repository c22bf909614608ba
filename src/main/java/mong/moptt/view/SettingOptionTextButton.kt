/*
 * A settings row that shows a label on a button and passes button taps on as clicks on the row
 * itself. At runtime it uses data binding, and in the layout editor a plain inflation with the
 * label set directly.
 */
package mong.moptt.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import binding.SettingOptionTextButtonBinding
import mong.moptt.R
import mong.moptt.StyleableIds

class SettingOptionTextButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    init {
        val attributes = context.obtainStyledAttributes(attrs, StyleableIds.textButtonAttrs)
        val labelValue = attributes.getString(0)

        if (isInEditMode) {
            View.inflate(context, R.layout.s_option_text_button, this)
            findViewById<TextView>(R.id.button).text = labelValue
        } else {
            val inflater = LayoutInflater.from(context)
            val binding = SettingOptionTextButtonBinding.inflate(inflater, this, true)

            // Callers attach their click listener to this row, and without this step taps on the
            // inner button would never reach it.
            binding.button.setOnClickListener { performClick() }

            if (labelValue != null) {
                binding.label = labelValue
            }
        }

        attributes.recycle()
    }
}
