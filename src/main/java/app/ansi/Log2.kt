/*
 * Sends tagged log messages to Firebase Crashlytics as "[LEVEL][tag]msg" and swallows any
 * Exception, so a logging failure does not reach the caller. exception forwards to error, and log
 * and d forward to debug.
 */
package app.ansi

import com.google.firebase.crashlytics.FirebaseCrashlytics

abstract class Log2 {
    companion object {
        @JvmStatic
        fun debug(tag: String, msg: String) {
            try {
                // There is no space between the tag and the message: debug("Net", "ok") records
                // "[DEBUG][Net]ok".
                FirebaseCrashlytics.getInstance().log("[DEBUG][$tag]$msg")
            } catch (ignore: Exception) {
            }
        }

        @JvmStatic
        @JvmOverloads
        fun error(tag: String, msg: String?, e: Throwable? = null) {
            try {
                // The string template turns a null msg into the text "null".
                FirebaseCrashlytics.getInstance().log("[ERROR][$tag]$msg")
                // The throwable is logged as a second line using its toString (class and message),
                // so the stack trace is not included.
                if (e != null) FirebaseCrashlytics.getInstance().log("[ERROR][$tag]$e")
            } catch (ignore: Exception) {
            }
        }

        /** Callers also name error() exception(), and debug() log() or d(). */
        @JvmStatic
        fun exception(tag: String, msg: String?, e: Throwable) = error(tag, msg, e)

        @JvmStatic
        fun log(tag: String, msg: String) = debug(tag, msg)

        @JvmStatic
        fun d(tag: String, msg: String) = debug(tag, msg)

        @JvmStatic
        fun verbose(tag: String, msg: String) {
            try {
                FirebaseCrashlytics.getInstance().log("[VERBOSE][$tag]$msg")
            } catch (ignore: Exception) {
            }
        }

        @JvmStatic
        fun info(tag: String, msg: String) {
            try {
                FirebaseCrashlytics.getInstance().log("[INFO][$tag]$msg")
            } catch (ignore: Exception) {
            }
        }
    }
}
