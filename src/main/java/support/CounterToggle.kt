/*
 * Keeps a reference count that runs one callback when the count rises from 0 to 1 and another when
 * it falls back to 0. Both callbacks run while the lock is held.
 */
package support

class CounterToggle {
    private var count = 0

    fun countUp(onEnabled: () -> Unit) {
        synchronized(this) {
            if (++count == 1) onEnabled()
        }
    }

    fun countDown(onDisabled: () -> Unit) {
        synchronized(this) {
            Assertions.checkSoft(count > 0, "Count down toggle when counter is $count")
            if (--count == 0) onDisabled()
        }
    }
}
