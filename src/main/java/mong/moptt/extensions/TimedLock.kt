package mong.moptt.extensions

import kotlinx.coroutines.sync.Mutex

class TimedLock(val mutex: Mutex = Mutex()) {
    companion object {
        @JvmStatic
        fun create() = TimedLock()
    }

    /**
     * With the default timeout the limit never elapses, so this blocks until the lock is acquired
     * and never returns false.
     */
    fun tryLock(): Boolean {
        return tryLockFor()
    }

    /**
     * Polls the mutex every 10 ms until it is acquired or [timeout] milliseconds have passed.
     */
    fun tryLockFor(timeout: Long = Long.MAX_VALUE): Boolean {
        val startTime = System.currentTimeMillis()
        do {
            val gotIt = mutex.tryLock()
            if (gotIt) return true

            if (System.currentTimeMillis() - startTime > timeout) return false
            // Sleeps the calling thread, so the wait blocks it rather than suspending.
            Thread.sleep(10)
        } while (true)
    }

    fun unlock() {
        mutex.unlock()
    }
}
