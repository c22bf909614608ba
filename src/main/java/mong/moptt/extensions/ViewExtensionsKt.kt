@file:JvmName("ViewExtensionsKt")

package mong.moptt.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.ansi.ThemeManager
import mong.moptt.R
import kotlin.math.max

/**
 * Padding is captured once, so every inset pass adds to the original padding, not to padding set
 * by an earlier pass.
 */
fun View.setInsetsPaddingListener(handler: (View, WindowInsetsCompat, ViewPadding) -> Unit) {
    val padding = capturePadding(this)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets -> handler(v, insets, padding); insets }
    // Called after the listener is set, so whatever runWhenAttached triggers already sees it.
    runWhenAttached()
}

/**
 * Sets the padding of the view in response to inset changes.
 *
 * @param left pass true if you want the view to pad for system left inset
 * @param top pass true if you want the view to pad for system top inset
 * @param right pass true if you want the view to pad for system right inset
 * @param bottom pass true if you want the view to pad for system bottom inset
 */
fun applyInsetsPaddingSides(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) {
    view.setInsetsPaddingListener { v, insets, padding ->
        val systemInset =
            insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // An unrequested side adds zero, keeping its captured padding.
        val leftPadding = if (left) systemInset.left else 0
        val topPadding = if (top) systemInset.top else 0
        val rightPadding = if (right) systemInset.right else 0
        val bottomPadding = if (bottom) systemInset.bottom else 0

        v.setPadding(
            padding.left + leftPadding,
            padding.top + topPadding,
            padding.right + rightPadding,
            padding.bottom + bottomPadding
        )
    }
}

/**
 * Sets the padding of the view in response to inset changes.
 *
 * Compared to [applyInsetsPaddingSides], this function also combines a second inset type with the system inset.
 *
 * @param left pass true if you want the view to pad for system left inset
 * @param top pass true if you want the view to pad for system top inset
 * @param right pass true if you want the view to pad for system right inset
 * @param bottom pass true if you want the view to pad for system bottom inset
 * @param addToExisting pass true if you want the inset to be added to the view preset padding instead of max(padding, inset)
 */
fun applyInsetsPadding(
    view: View,
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean,
    addToExisting: Boolean
) {
    view.setInsetsPaddingListener { v, insets, padding ->
        val systemInset =
            Insets.max(insets.getInsets(WindowInsetsCompat.Type.systemBars()), insets.getInsets(WindowInsetsCompat.Type.ime()))

        val leftPadding = if (left) systemInset.left else 0
        val topPadding = if (top) systemInset.top else 0
        val rightPadding = if (right) systemInset.right else 0
        val bottomPadding = if (bottom) systemInset.bottom else 0

        val resultLeft: Int
        val resultTop: Int
        val resultRight: Int
        val resultBottom: Int

        // Adding stacks padding and inset: preset bottom 16 with inset 48 gives 64, while max
        // gives 48.
        if (addToExisting) {
            resultLeft = padding.left + leftPadding
            resultTop = padding.top + topPadding
            resultRight = padding.right + rightPadding
            resultBottom = padding.bottom + bottomPadding
        } else {
            resultLeft = max(padding.left, leftPadding)
            resultTop = max(padding.top, topPadding)
            resultRight = max(padding.right, rightPadding)
            resultBottom = max(padding.bottom, bottomPadding)
        }

        v.setPadding(resultLeft, resultTop, resultRight, resultBottom)
    }
}

fun View.setSystemInsetsPadding() {
    // Acts as a guard: a repeat call returns here instead of recapturing padding that already
    // includes insets.
    if (fitsSystemWindows) return

    fitsSystemWindows = true
    val padding = capturePadding(this)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val systemInset =
            insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime =
            insets.getInsets(WindowInsetsCompat.Type.ime())
        val cutout =
            insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val finalInset = Insets.max(systemInset, ime)
        // Bottom takes the larger of finalInset and cutout, not their sum: 40 and 30 give 40.
        val bottom = max(finalInset.bottom, cutout.bottom)
        v.setPadding(
            padding.left + finalInset.left,
            padding.top + finalInset.top,
            padding.right + finalInset.right,
            padding.bottom + bottom
        )
        // The insets are returned unchanged for further dispatch.
        insets
    }
}

fun View.setRoundedBackground(cornerRadius: Int) {
    this.background = GradientDrawable().apply {
        setCornerRadius(cornerRadius.toFloat())
    }
    // Clipping to the outline rounds child content as well as the background.
    this.clipToOutline = true
}

fun View.setThemedRoundedBackground() {
    this.background = GradientDrawable().apply {
        this.setColor(ThemeManager.getInstance().accentColor)
        // Unlike setRoundedBackground, clipToOutline is left as is here.
        this.cornerRadius = resources.getDimension(R.dimen.radius_control_2)
    }
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

private fun capturePadding(v: View): ViewPadding {
    return ViewPadding(v.paddingLeft, v.paddingTop, v.paddingRight, v.paddingBottom)
}

fun View.runWhenAttached() {
    if (this.isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removed on first call so the work runs on only one attach.
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }
}

fun View.setHidden(isHidden: Boolean) {
    this.visibility = if (isHidden) View.GONE else View.VISIBLE
}

fun View.hideKeyboard() {
    this.clearFocus()

    val inputMethodManager: InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Uses the system display density, while pxToDp uses the context's, so the two need not be
 * inverses. At density 2.75, 8f gives 22f.
 */
fun Float.dpToPx(): Float {
    return this * Resources.getSystem().displayMetrics.density
}

fun Float.pxToDp(context: Context): Float {
    return this / getDensity(context)
}

fun getDensity(context: Context) = context.resources.displayMetrics.density
