/*
 * Sets a view's layout size either from a container width and an aspect ratio, or from dp
 * dimensions.
 */
package com.dalvovel.net.extension

import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

fun View.resize(containerMeasuredWidth: Int, aspectRatio: Float?) {
    aspectRatio?: return
    // For example, a width of 1080 with a ratio of 0.5 gives a height of 540; the width is left
    // unchanged.
    val height = (containerMeasuredWidth * aspectRatio).roundToInt()

    val params = layoutParams
    params.height = height
    layoutParams = params
}

fun View.resize(width: Int, height: Int) {
    if (width == 0 || height == 0) {
        return
    }

    val scale: Float = context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel, so 100 dp at density 2.625 gives
    // 262.5 + 0.5, which becomes 263 px.
    val pixelsWidth = (width * scale + 0.5f).toInt()
    val pixelsHeight = (height * scale + 0.5f).toInt()
    val params = layoutParams
    params.width = pixelsWidth
    params.height = pixelsHeight
    layoutParams = params
}
