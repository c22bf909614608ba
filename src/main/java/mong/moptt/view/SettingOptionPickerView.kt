/*
 * A settings row that pairs a label with a Spinner built in code, added to the bound container and
 * exposed as picker. The label and the spinner mode come from styled attributes, and the mode
 * defaults to a dropdown.
 */
package mong.moptt.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatSpinner
import binding.SettingOptionPickerBinding
import mong.moptt.R
import mong.moptt.StyleableIds

class SettingOptionPickerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    val picker: Spinner

    init {
        val inflater = LayoutInflater.from(context)
        val binding = SettingOptionPickerBinding.inflate(inflater, this, true)
        val attributes = context.obtainStyledAttributes(attrs, StyleableIds.tripleAttrs)
        // Index 2 holds the label and index 1 the spinner mode. A missing label leaves the
        // layout's own text untouched.
        val labelValue = attributes.getString(2)
        if (labelValue != null) {
            binding.label.text = labelValue
        }

        val mode = attributes.getInt(1, Spinner.MODE_DROPDOWN)

        // Created in code because a Spinner's mode can only be chosen in its constructor. Passing
        // attrs also hands this view's XML attributes to the spinner.
        val spinner = AppCompatSpinner(context, attrs, R.attr.spinnerStyle, mode)
        spinner.id = R.id.endText
        spinner.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        binding.container.addView(spinner)

        picker = spinner

        if (isInEditMode && picker.selectedItemPosition == Spinner.INVALID_POSITION) {
            // preview mode 時放一個只有標籤文字的假 adapter
            spinner.adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrayOf(labelValue))
        }

        attributes.recycle()
    }
}
