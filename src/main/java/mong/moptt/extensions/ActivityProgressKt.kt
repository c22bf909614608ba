/*
 * Puts full-window progress overlays on an Activity's decor view and takes them off again, finding
 * them through one shared view tag. createLoadingOverlay builds the Progress,
 * showFullscreenProgress and showTopProgress set its style, and addOverlay attaches it. Because
 * addOverlay first removes any view carrying that tag, a new overlay replaces the previous one
 * instead of stacking. removeLoadingOverlay and hasLoadingOverlay use the same tag lookup.
 */
@file:JvmName("ActivityProgressKt")

package mong.moptt.extensions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import mong.moptt.view.Progress

/**
 * The tag is the only key that removeLoadingOverlay and hasLoadingOverlay search for. lockScreen
 * starts as true, and showTopProgress may override it.
 */
fun createLoadingOverlay(activity: Activity, label: String?): Progress {
    val progress = Progress(activity).apply {
        tag = "moptt.activity.loading.overlay"
        lockScreen = true
        setText(label)
    }
    return progress
}

fun Activity.removeLoadingOverlay() {
    val rootViewGroup = window.decorView as ViewGroup

    // findViewWithTag returns the first match, so each call removes at most one tagged view.
    val existedProgress = rootViewGroup.findViewWithTag<View>("moptt.activity.loading.overlay")
    if (existedProgress != null) {
        rootViewGroup.removeView(existedProgress)
    }
}

fun Activity.hasLoadingOverlay(): Boolean {
    val rootViewGroup = window.decorView as ViewGroup

    return rootViewGroup.findViewWithTag<View>("moptt.activity.loading.overlay") != null
}

fun Activity.showLoadingOverlay(label: String?): Progress {
    return showFullscreenProgress(label)
}

fun Activity.showFullscreenProgress(label: String? = null, onCancelled: (() -> Unit)? = null): Progress {
    val progress = createLoadingOverlay(this, label).apply {
        style = Progress.Style.FULLSCREEN
        lockScreen = true
        this.onCancelled = onCancelled
    }
    addOverlay(progress)

    return progress
}

fun Activity.addOverlay(view: Progress) {
    val rootViewGroup = window.decorView as ViewGroup

    // The tagged view is removed before the new one is added, so the lookup never finds a stale
    // overlay.
    if (hasLoadingOverlay()) {
        removeLoadingOverlay()
    }

    // Show new progress
    rootViewGroup.addView(view, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ))
}

fun Activity.showTopProgress(
    label: String?,
    lockScreen: Boolean
): Progress {
    val progress = createLoadingOverlay(this, label).apply {
        style = Progress.Style.TOP
        this.lockScreen = lockScreen
    }
    addOverlay(progress)

    return progress
}
