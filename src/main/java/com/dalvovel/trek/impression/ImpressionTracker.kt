/*
 * Fires an impression once a view stays at or above a configured visible percentage for a set
 * delay. Dropping below the threshold cancels and replaces the coroutine scope, which discards any
 * pending delay. Otherwise a delayed job calls both listeners on the main dispatcher and then
 * cancels the scope, so later launches do nothing until restart() replaces it.
 */
package com.dalvovel.trek.impression

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ImpressionTracker(
  private val view: View,
  private val impressionRequest: ImpressionConfig,
  private val listener: ImpressionListener?,
  private val extraListener: ImpressionListener?
) {

  private var scope = CoroutineScope(Dispatchers.Default + Job())

  fun notifyVisibleRange(visibleRange: Int) {
    // Input is a whole percent, so 45 is passed on as 0.45.
    listener?.onVisibleRangePercent(visibleRange.toDouble() / 100.0)
    synchronized(this) {
      if (visibleRange < impressionRequest.count) {
        // A scope already cancelled (impression fired, or cancel()) stays cancelled until restart().
        if (scope.isActive) {
          scope.cancel()
          scope = CoroutineScope(Dispatchers.Default + Job())
        }
        return
      }
      scope.launch {
        ensureActive()
        with(impressionRequest) {
          delay(intervalMillis)
          launch(Dispatchers.Main) {
            ensureActive()
            listener?.onImpression(view)
            extraListener?.onImpression(view)
            // Cancelling the scope also stops sibling delays started by repeated calls, so only
            // one impression fires per scope.
            synchronized(this@ImpressionTracker) { scope.cancel() }
          }.join()
        }
      }
    }
  }

  fun notifyRatio(ratio: Double) {
    listener?.onRatio(ratio)
  }

  fun restart() {
    synchronized(this) {
      scope.cancel()
      scope = CoroutineScope(Dispatchers.Default + Job())
    }
  }

  fun cancel() {
    synchronized(this) { scope.cancel() }
  }
}
