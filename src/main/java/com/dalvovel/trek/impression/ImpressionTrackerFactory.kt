/*
 * Creates an unattached ImpressionMonitor for a view, which callers still configure and attach.
 */
package com.dalvovel.trek.impression

import android.view.View
import androidx.lifecycle.LifecycleOwner

class ImpressionTrackerFactory {
  fun create(view: View, lifecycleOwner: LifecycleOwner? = null): ImpressionMonitor {
    return ImpressionMonitor(view)
  }
}
