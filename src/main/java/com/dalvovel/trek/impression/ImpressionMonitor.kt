/*
 * Each time the watched view draws, a coroutine on the main thread measures the view's visible
 * percent and position ratio through ViewVisibilityTracker and passes any changed value to
 * ImpressionTracker. Call the with* setters before attach, because attach reads the request and
 * listeners when it builds the tracker. refresh clears the last stored percent, so the next
 * measurement is reported even if it has not changed.
 */
package com.dalvovel.trek.impression

import android.view.View
import android.view.ViewTreeObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ImpressionMonitor(private val view: View) :
  ViewTreeObserver.OnDrawListener {
  private var tracker: ImpressionTracker? = null
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private var visibilityTracker: ViewVisibilityTracker? = null
  private var listener: ImpressionListener? = null
  private var extraListener: ImpressionListener? = null
  private var request: ImpressionConfig = ImpressionConfig()

  /**
   * Both measurements run one after the other in a single coroutine, and a null result (no change,
   * or the view is not shown) skips that notification.
   */
  private fun launchCheck() = scope.launch {
    visibilityTracker?.run {
      measurePercent()?.also { tracker?.notifyVisibleRange(it) }
    }
    visibilityTracker?.apply {
      measureRatio()?.also { tracker?.notifyRatio(it) }
    }
  }

  override fun onDraw() {
    launchCheck()
  }

  fun attach() {
    // attach can be called again: the old tracker's pending impression is cancelled, and removing
    // the draw listener before adding it keeps it registered only once.
    cancel()
    view.viewTreeObserver.removeOnDrawListener(this)
    view.viewTreeObserver.addOnDrawListener(this)
    visibilityTracker = ViewVisibilityTracker(view)
    tracker = ImpressionTracker(view, request, listener, extraListener)
    refresh()
  }

  fun cancel() {
    tracker?.cancel()
  }

  fun withListener(listener: ImpressionListener?) = apply {
    this.listener = listener
  }

  fun withExtraListener(extraListener: ImpressionListener?) = apply {
    this.extraListener = extraListener
  }

  fun withRequest(impressionRequest: ImpressionConfig) = apply {
    request = impressionRequest
  }

  /**
   * Clears any pending impression so a new one can fire, but starts no measurement itself.
   */
  fun restart() {
    tracker?.restart()
  }

  fun refresh() {
    visibilityTracker?.resetPercent()
    launchCheck()
  }
}
