/*
 * Measures how much of a view is on screen in two ways: as a whole percent taken from its clipped
 * visible rect, and as a ratio taken from how far it has moved along one axis. The constructor
 * posts a runnable that records the display size and the view's window position, and until it runs
 * the display size is zero. Each measure method holds its own mutex and returns null when the
 * value matches the last one it reported.
 */
package com.dalvovel.trek.impression

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

@Suppress("unused")
internal class ViewVisibilityTracker(private val currentView: View) {
  /**
   * -1 means nothing has been reported yet, so the first visible reading is returned, even when it
   * is 0.
   */
  private var lastPercent = -1
  private var lastRatio = 0.0
  private var displayWidth = 0
  private var displayHeight = 0
  private var lastX = 0
  private var lastY = 0
  private val layoutRunnable: Runnable = Runnable {
    displayHeight = currentView.context.resources.displayMetrics.heightPixels
    displayWidth = currentView.context.resources.displayMetrics.widthPixels

    currentView.getLocationInWindow(location)
    lastX = location[0]
    lastY = location[1]
  }

  // locking for percentage and ratio
  private val percentMutex = Mutex()
  private val ratioMutex = Mutex()
  private val location = IntArray(2)

  init {
    currentView.post(layoutRunnable)
  }

  private fun isVisibleInWindow(rect: Rect): Boolean {
    val isVisible = currentView.getLocalVisibleRect(rect)
    val displayRect = Rect(0, 0, displayWidth, displayHeight)
    return isVisible && Rect.intersects(rect, displayRect)
  }

  private fun isTopClipped(rect: Rect) = rect.top > 0
  private fun isBottomClipped(rect: Rect, height: Int) = 1 <= rect.bottom && rect.bottom < height
  private fun isLeftClipped(rect: Rect) = rect.left > 0
  private fun isRightClipped(rect: Rect, width: Int) = 1 <= rect.right && rect.right < width

  suspend fun measureRatio(): Double? {
    ratioMutex.withLock(null) {
      return try {
        currentView.getLocationInWindow(location)
        val ratio = when {
          // Only movement along one axis counts: if just y changed, y 600 on a 2000-pixel display
          // gives 1 - 0.3 = 0.7, and a change on both axes or neither gives 0.
          lastX == location[0] && lastY != location[1] -> {
            1.0 - location[1] / displayHeight.toDouble()
          }
          lastX != location[0] && lastY == location[1] -> {
            1.0 - location[0] / displayWidth.toDouble()
          }
          else -> 0.0
        }.takeIf { it in 0.0..1.0 }
        ratio?.let {
          val previous = "%.2f".format(Locale.US, lastRatio).toDouble()
          val current = "%.2f".format(Locale.US, it).toDouble()
          return if (previous == current) return null else {
            lastRatio = it
            it
          }
        }
      } catch (_: Exception) {
        null
      }
    }
  }

  suspend fun measurePercent(): Int? {
    percentMutex.withLock(null) {
      try {
        val rect = Rect(0, 0, displayWidth, displayHeight)
        // A view that has been seen and is now hidden or off screen reports 0 once.
        if (currentView.isShown.not() || isVisibleInWindow(rect).not()) return if (lastPercent > 0) 0.also { lastPercent = it } else null
        val viewHeight = currentView.measuredHeight
        val viewWidth = currentView.measuredWidth
        // The cases are checked in order; a view 400 high with rect.top 100 gives (400 - 100) *
        // 100 / 400 = 75, using integer division.
        val percentage = when {
          rect.height() == viewHeight && rect.width() == viewWidth -> 100
          isTopClipped(rect) -> ((viewHeight - rect.top) * 100) / viewHeight
          isBottomClipped(rect, viewHeight) -> (rect.bottom * 100) / viewHeight
          isLeftClipped(rect) -> ((viewWidth - rect.left) * 100) / viewWidth
          isRightClipped(rect, viewWidth) -> (rect.right * 100) / viewWidth
          else -> 0
        }
        return if (lastPercent != percentage) {
          if (percentage in 0..100) {
            lastPercent = percentage
            percentage
          } else null
        } else null
      } catch (_: Exception) {
        return null
      }
    }
  }

  /**
   * Clears the last value, so the next visible reading is reported even if it has not changed.
   */
  fun resetPercent() {
    lastPercent = -1
  }
}
