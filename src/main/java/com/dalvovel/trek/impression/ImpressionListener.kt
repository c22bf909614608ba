/*
 * Impression callbacks with empty defaults, so implementers override only the ones they need.
 */
package com.dalvovel.trek.impression

import android.view.View

interface ImpressionListener {
  fun onImpression(view: View) {}
  fun onVisibleRangePercent(visibleRange: Double) {}
  fun onRatio(ratio: Double) {}
}
