/*
 * Checked exception that wraps a failure from a watch. Its cause skips one level of wrapping.
 * runOrTimeout wraps any Exception thrown by a Task2, and timeoutWith wraps a new
 * TimeoutException.
 */
package app.ansi

import java.util.concurrent.TimeoutException

open class WatchTimeoutException(cause: Throwable) : Exception(cause) {
    /**
     * Returns the wrapped exception's own cause if it has one, otherwise the wrapped exception
     * itself. TimeoutException(s) has no cause, so timeout() reports the TimeoutException.
     */
    override val cause: Throwable? get() {
        super.cause?.cause?.let {
            return it
        }
        return super.cause
    }

    fun rethrowAs(cls: Class<*>) {
        // Returns quietly when the cause is of type cls or a subtype of it; otherwise throws the
        // cause, or this exception if there is no cause.
        if (cause != null && cls.isAssignableFrom(cause!!.javaClass)) {
            return
        }
        throw cause ?: this
    }

    companion object {
        @JvmStatic
        fun timeout(): WatchTimeoutException {
            return timeoutWith(null)
        }

        @JvmStatic
        fun timeoutWith(s: String?): WatchTimeoutException {
            return WatchTimeoutException(TimeoutException(s))
        }

        @JvmStatic
        fun runOrTimeout(function: Task2): Any? {
            try {
                return function.run()
            } catch (e: Exception) {
                throw WatchTimeoutException(e)
            }
        }

        private const val serialVersionUID = 1L
    }

    fun interface Task2 {
        @Throws(InterruptedException::class)
        fun run(): Any
    }
}
