package app.ansi

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * All failures, such as Crashlytics not being initialised, are swallowed, so logging never throws
 * to callers. error() records only e.toString(), not the stack trace.
 */
abstract class Log2 {
    companion object {
        @JvmStatic
        fun debug(tag: String, msg: String) {
            try {
                FirebaseCrashlytics.getInstance().log("[DEBUG][$tag]$msg")
            } catch (ignore: Exception) {
            }
        }

        fun error(tag: String, msg: String, e: Throwable) {
            try {
                FirebaseCrashlytics.getInstance().log("[ERROR][$tag]$msg")
                FirebaseCrashlytics.getInstance().log("[ERROR][$tag]$e")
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
