/*
 * Schedules a task once on the main thread at construction. Cancel drops everything queued on this
 * instance's own handler.
 */
package support

import android.os.Handler
import android.os.Looper

class DelayedTask(private val task: Runnable, delayMillis: Long) {
    private val handler = Handler(Looper.getMainLooper())

    init {
        handler.postDelayed(task, delayMillis)
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
    }

}
