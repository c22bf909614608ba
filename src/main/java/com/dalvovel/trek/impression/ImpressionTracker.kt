/*
 * Turns visible-percent reports into one impression. Once the percent reaches the config count and
 * no lower report arrives within intervalMillis, both listeners get onImpression on the main
 * thread. The scope is then cancelled, so nothing more fires until restart gives it a fresh scope.
 */
package com.dalvovel.trek.impression

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class ImpressionTracker(
  private val view: View,
  private val impressionRequest: ImpressionConfig,
  private val listener: ImpressionListener?,
  private val extraListener: ImpressionListener?
) {

  private var scope = CoroutineScope(Dispatchers.Default + Job())

  fun notifyVisibleRange(visibleRange: Int) {
    // The main listener gets the percent as a fraction from 0 to 1, while extraListener only hears
    // onImpression.
    listener?.onVisibleRangePercent(visibleRange.toDouble() / 100.0)
    scope.launch {
      ensureActive()
      with(impressionRequest) {
        // A lower report cancels every pending delay by replacing the scope. For example, with
        // count 50, reports of 60 and then 40 within the interval produce no impression.
        if (visibleRange < count) {
          scope.cancel()
          scope = CoroutineScope(Dispatchers.Default + Job())
          return@launch
        }
        delay(intervalMillis)
        launch(Dispatchers.Main) {
          ensureActive()
          listener?.onImpression(view)
          extraListener?.onImpression(view)
          // The first delayed report to finish cancels the other pending ones, and ensureActive
          // stops later launches in the cancelled scope.
          scope.cancel()
        }.join()
      }
    }
  }

  fun notifyRatio(ratio: Double) {
    listener?.onRatio(ratio)
  }

  fun restart() {
    scope.cancel()
    scope = CoroutineScope(Dispatchers.Default + Job())
  }

  fun cancel() {
    scope.cancel()
  }
}
