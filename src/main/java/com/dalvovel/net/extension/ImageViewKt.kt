/*
 * Configures an ImageView as the full-size image of a TrekNativeAd. It pins the view to every edge
 * of its ConstraintLayout parent, makes it visible, opaque and stretched to fit, and uses any
 * cached placeholder bitmap as its background. Finally it hands the view to the ad for click
 * handling.
 */
package com.dalvovel.net.extension

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.utils.TrekSdkSettingsUtils

fun ImageView.setImage(
    trekNativeAd: TrekNativeAd,
) {
    layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    }
    visibility = View.VISIBLE
    alpha = 1f
    scaleType = ImageView.ScaleType.FIT_XY

    // When the cache has no bitmap for the placeholder key, the background is left unchanged.
    TrekSdkSettingsUtils.imageCache.get(trekNativeAd.mediaSrc.backgroundPlaceHolder)?.let {
        background = BitmapDrawable(resources, it)
    }

    trekNativeAd.setNativeAdClickAction(this)
}
