/*
 * Runs an action in the Activity's lifecycleScope while holding a coroutine Mutex. The TimedLock
 * overload uses its mutex, so it contends with TimedLock's own tryLock calls. If the lock is free,
 * the action runs at once. If not, a cancellable fullscreen overlay is shown while the coroutine
 * suspends for the lock.
 */
@file:JvmName("RunWithLockKt")

package mong.moptt.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

fun AppCompatActivity.runWithLock(lock: TimedLock, progressText: String, action: () -> Unit) {
    runWithLock(lock.mutex, progressText, action)
}

fun AppCompatActivity.runWithLock(mutex: Mutex, progressText: String, action: () -> Unit) {
    val activity = this

    lifecycleScope.launch {
        // Fast path: no overlay is shown, and finally releases the lock even if the action throws.
        if (mutex.tryLock()) {
            try {
                action()
            } finally {
                mutex.unlock()
            }
        } else {
            val job = coroutineContext.job

            // Cancelling the overlay cancels this coroutine's job, which interrupts the wait in
            // lock().
            activity.showFullscreenProgress(progressText) {
                job.cancel()
            }

            // A cancelled wait makes lock() throw CancellationException. The handler then removes
            // the overlay and rethrows so the launched job ends as cancelled.
            try {
                mutex.lock()

                try {
                    activity.removeLoadingOverlay()

                    // Do action
                    action()
                } finally {
                    mutex.unlock()
                }
            } catch (e: CancellationException) {
                // Catch cancelled cause by job.cancel()
                activity.removeLoadingOverlay()

                // Throw again to cancel lifecycleScope.launch job as well
                throw e
            }
        }
    }
}
