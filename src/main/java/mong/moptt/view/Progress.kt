/*
 * A FrameLayout that shows a progress spinner with a message, an optional subtitle and an optional
 * cancel button, all inflated from one layout. The init block inflates the container, binds its
 * child views, then applies the current style. Setting style later re-runs applyStyle, which
 * resets layout params, orientation, backgrounds, overlay visibility, inset handling and message
 * weight. Setting onCancelled shows or hides the cancel button, and a click on it invokes the
 * callback. When lockScreen is on, the view consumes touches.
 */
package mong.moptt.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import mong.moptt.R
import mong.moptt.extensions.applyInsetsPaddingSides
import mong.moptt.extensions.dpToPx
import theme.ThemeUtils

class Progress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    var onCancelled: (() -> Unit)? = null
        set(value) {
            field = value
            // The cancel button is visible only while a callback is set, so assigning null hides
            // it again.
            _cancelButton.visibility = if (value != null) View.VISIBLE else View.GONE
        }
    /**
     * When true, onTouchEvent reports every touch as handled, so the touch stops at this view.
     */
    var lockScreen: Boolean = false
    var style: Style = Style.DEFAULT
        set(value) {
            field = value
            applyStyle()
        }

    init {
        initViews()
    }

    private fun initViews() {
        // Inflated with attachToRoot false so the returned root is the LinearLayout itself; it is
        // added by hand below.
        _container = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_progress, this, false) as LinearLayout
        _textContainer = _container.findViewById(R.id.text_container)
        _message = _container.findViewById(R.id.message)
        _progress = _container.findViewById(R.id.progress)
        _cancelButton = _container.findViewById(R.id.btn_cancel)
        _cancelButton.setOnClickListener(this::onCancelClick)
        addView(_container)
        // The lateinit view fields must all be bound before this call, because applyStyle touches
        // every one of them.
        applyStyle()
    }

    private fun onCancelClick(view: View) {
        onCancelled?.invoke()
    }

    /**
     * Each style sets its own layout params and also resets what the other styles change, so
     * switching between any two styles leaves no leftovers.
     */
    private fun applyStyle() {
        val lp: FrameLayout.LayoutParams
        when (style) {
            Style.DEFAULT -> {
                lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER
                _container.orientation = LinearLayout.HORIZONTAL
                _container.gravity = Gravity.CENTER
                findViewById<View>(R.id.overlay).visibility = View.GONE
                _container.background = null
            }
            Style.TOP -> {
                lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                _container.orientation = LinearLayout.HORIZONTAL
                _container.gravity = Gravity.CENTER
                findViewById<View>(R.id.overlay).visibility = View.VISIBLE
                // The gradient runs from the theme background colour on the left to the
                // translucent foreground colour on the right.
                val colors: IntArray = intArrayOf(
                        ThemeUtils.getColor(this, android.R.attr.colorBackground),
                        ThemeUtils.getColor(this, R.attr.colorForegroundTransparent)
                )
                val d = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
                _container.background = d
            }
            Style.FULLSCREEN -> {
                lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                lp.gravity = Gravity.CENTER
                _container.orientation = LinearLayout.VERTICAL
                _container.gravity = Gravity.CENTER
                findViewById<View>(R.id.overlay).visibility = View.GONE

                val d = ColorDrawable(ThemeUtils.getColor(this, R.attr.colorForegroundTransparent))
                _container.background = d
            }
        }
        _container.layoutParams = lp
        // Only TOP and FULLSCREEN pad the view from window insets. DEFAULT removes the insets
        // listener instead, so new insets are no longer applied.
        if (style != Style.DEFAULT) {
            applyInsetsPaddingSides(this, true, true, true, false)
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(this, null)
        }

        if (style == Style.FULLSCREEN) {
            // FULLSCREEN puts the text in a rounded box with a 20dp radius and makes the message
            // bold.
            _textContainer.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 20f.dpToPx()
                setColor(ThemeUtils.getColor(this@Progress, R.attr.colorForegroundTransparentVariant))
            }
            _message.setTypeface(_message.typeface, Typeface.BOLD)
        } else {
            _textContainer.background = null
            // A fresh NORMAL typeface is built because setTypeface with a style can add bold but
            // not remove it. This undoes the bold left by FULLSCREEN.
            _message.setTypeface(Typeface.create(_message.typeface, Typeface.NORMAL), Typeface.NORMAL)
        }
    }

    fun setShowIcon(show: Boolean) {
        _progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE also returns false.
     */
    fun getShowIcon(): Boolean = _progress.visibility == View.VISIBLE

    fun setSubtitle(text: String?) {
        // The subtitle view is looked up on each call. It is hidden when the text is null or
        // empty.
        findViewById<TextView>(R.id.subtitle)?.apply {
            setText(text)
            visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
        }
    }

    fun getSubtitle(): String? = findViewById<TextView>(R.id.subtitle)?.text?.toString()

    fun setText(text: String?) {
        _message.text = text
    }

    fun getText(): String? = _message.text?.toString()

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A locked view returns true and swallows the touch even when the base class would not
        // handle it.
        return lockScreen || super.onTouchEvent(event)
    }

    /**
     * These fields are assigned in initViews, which runs from init, so they are set before any
     * public method can run.
     */
    private lateinit var _container: LinearLayout
    private lateinit var _textContainer: ViewGroup
    private lateinit var _message: TextView
    private lateinit var _progress: ProgressBar
    private lateinit var _cancelButton: Button

    enum class Style {
        DEFAULT, TOP, FULLSCREEN
    }
}
