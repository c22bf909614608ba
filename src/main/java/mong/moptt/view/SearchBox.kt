/*
 * A search field view with a keyword box, a cancel button and an optional tips line inside a
 * ConstraintLayout that switches between two constraint sets: one taken from the inflated layout
 * with the button shown, one loaded from a second layout with it hidden. Focus shows the button
 * when allowed, and losing focus hides it. Pressing the button clears the text, hides the button
 * with an animation, hides the keyboard, then fires onCancelled. Edits go to onTextChanged unless
 * pauseTextChangedFiring is set.
 */
package mong.moptt.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import mong.moptt.R
import mong.moptt.extensions.hideKeyboard

class SearchBox @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    var onTextChanged: ((text: String) -> Unit)? = null
    var onCancelled: (() -> Unit)? = null

    private val showConstraints: ConstraintSet
    private val hideConstraints: ConstraintSet

    private val rootLayout: ConstraintLayout
    val keywordBox: EditText
    val cancelButton: Button
    private val tipsView: TextView

    /**
     * While true, edits in keywordBox are not passed to onTextChanged, so callers can set it
     * around programmatic text changes.
     */
    var pauseTextChangedFiring = false

    var shouldShowCancelButton = true
        set(value) {
            // Turning this on shows the button right away, even without focus, while turning it
            // off hides it without animation.
            field = value
            if (value) {
                if (cancelButton.visibility != View.VISIBLE) {
                    showCancelButton()
                }
            } else {
                hideCancelButton(animated = false)
            }
        }

    var tips: String?
        get() = tipsView.text?.toString()
        set(value) {
            tipsView.text = value
            // Both null and empty text hide the tips line with GONE, so it takes no space.
            if (value != null && value.isNotEmpty()) {
                tipsView.visibility = View.VISIBLE
            } else {
                tipsView.visibility = View.GONE
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search_box, this, true)

        rootLayout = getChildAt(0) as ConstraintLayout

        showConstraints = ConstraintSet()
        // This must be cloned before the hideCancelButton call at the end of init, so it captures
        // the inflated layout with the button shown.
        showConstraints.clone(rootLayout)

        hideConstraints = ConstraintSet()
        hideConstraints.clone(context, R.layout.view_search_box_hidden_cancel_button)

        keywordBox = findViewById(R.id.keywordBox)
        cancelButton = findViewById(R.id.cancelButton)
        tipsView = findViewById(R.id.tips)

        cancelButton.setOnClickListener {
            clearKeyword()
        }

        keywordBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!pauseTextChangedFiring) {
                    onTextChanged?.invoke(keywordBox.text.toString())
                }
            }
        })

        keywordBox.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && shouldShowCancelButton) {
                showCancelButton()
            } else {
                hideCancelButton(animated = false)
            }
        }

        // Starts hidden because the box has no focus yet.
        hideCancelButton(animated = false)
    }

    private fun clearKeyword() {
        pauseTextChangedFiring = true
        keywordBox.setText("")
        // The watcher fires during setText itself, so resetting the flag right after it keeps the
        // clear from reaching onTextChanged.
        pauseTextChangedFiring = false

        hideCancelButton(animated = true)
        keywordBox.hideKeyboard()
        onCancelled?.invoke()
    }

    private fun showCancelButton() {
        // Visibility is set before the transition begins, so the button animates into its shown
        // constraints.
        cancelButton.visibility = View.VISIBLE
        TransitionManager.beginDelayedTransition(rootLayout)
        showConstraints.applyTo(rootLayout)
    }

    private fun hideCancelButton(animated: Boolean) {
        if (animated) {
            val transition = AutoTransition()
            transition.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    // The button turns GONE only once the animation ends, so it stays drawn while
                    // it moves out.
                    cancelButton.visibility = View.GONE
                }

                override fun onTransitionStart(transition: Transition) {
                    // no-op
                }

                override fun onTransitionCancel(transition: Transition) {
                    // no-op
                }

                override fun onTransitionPause(transition: Transition) {
                    // no-op
                }

                override fun onTransitionResume(transition: Transition) {
                    // no-op
                }
            })

            TransitionManager.beginDelayedTransition(rootLayout, transition)
        }

        // When animated, the delayed transition started above animates this change; otherwise it
        // takes effect at once.
        hideConstraints.applyTo(rootLayout)
    }
}
