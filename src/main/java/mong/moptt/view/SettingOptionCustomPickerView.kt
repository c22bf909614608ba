/*
 * A settings row whose label comes from a styled attribute and whose picker TextView is exposed
 * for callers to fill in. At runtime the row is inflated through data binding, and a tap on the
 * picker is passed on as a click on the whole row. In the layout editor a plain inflation is used
 * instead.
 */
package mong.moptt.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import binding.SettingOptionCustomPickerBinding
import mong.moptt.R
import mong.moptt.StyleableIds

class SettingOptionCustomPickerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    val picker: TextView

    init {
        val attributes = context.obtainStyledAttributes(attrs, StyleableIds.customPickerAttrs)
        val labelValue = attributes.getString(0)

        // Preview cannot use the binding, so the label is set on the row directly. picker gets a
        // detached TextView only so the val is always assigned.
        if (isInEditMode) {
            View.inflate(context, R.layout.s_option_picker, this)
            findViewById<TextView>(R.id.label).text = labelValue
            picker = TextView(context)
        } else {
            val inflater = LayoutInflater.from(context)
            val binding = SettingOptionCustomPickerBinding.inflate(inflater, this, true)
            if (labelValue != null) {
                binding.label = labelValue
            }

            // Passes picker taps to this view's own click listener, so callers set just one
            // listener, on the row.
            binding.onPickerClick = View.OnClickListener { performClick() }

            picker = binding.pickerView
        }

        attributes.recycle()
    }
}
