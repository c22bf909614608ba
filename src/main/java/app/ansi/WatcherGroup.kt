/*
 * A Deferred that owns a set of LineWatchers. withWatchers stores and starts them, and both finish
 * and await stop them, so the watchers end when the group completes or when an await returns or
 * throws.
 */
package app.ansi

class WatcherGroup : Deferred() {
    private var watchers: Array<LineWatcher>? = null

    override fun finish(ok: Any?, result: Any?) {
        stopWatchers()
        super.finish(ok, result)
    }

    override fun await(timeoutMs: Int): Boolean {
        try {
            return super.await(timeoutMs)
        } finally {
            stopWatchers()
        }
    }

    fun stopWatchers() {
        // Throws NullPointerException if called before withWatchers. The empty array assigned
        // afterwards makes repeated calls from finish and await do nothing.
        for (watcher in watchers!!) {
            watcher.stop()
        }

        watchers = arrayOf()
    }

    fun withWatchers(vararg watcherList: LineWatcher): WatcherGroup {
        this.watchers = arrayOf(*watcherList)
        startWatchers()
        return this
    }

    fun completeWithError(error: Any?) = fail(error)

    fun isCompleted(): Boolean = isDone

    fun startWatchers() {
        for (watcher in watchers!!) {
            watcher.start()
        }
    }


}
