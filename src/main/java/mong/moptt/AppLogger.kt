/*
 * Keeps a bounded in-memory history of timestamped log lines and optionally echoes each line to
 * AppLog. The info and debug calls route through log, which appends under the recentLines lock and
 * then trims the history. dump reads the same buffer under that lock. One shared instance is
 * exposed through the lazy companion property.
 */
package mong.moptt

import android.util.Log
import androidx.collection.CircularArray
import app.ansi.AppLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppLogger {
    
    private val recentLines = CircularArray<String>(10)
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.TAIWAN)
    private val maxLines = 100
    
    fun dump(): String {
        val builder = StringBuilder()
        synchronized(recentLines) {
            for (i in 0 until recentLines.size()) {
                // Index 0 is the earliest kept line, because log appends with addLast, so output
                // runs oldest to newest.
                builder.append(recentLines[i] + "\n")
            }
        }
        return builder.toString()
    }

    fun info(tag: String, msg: String) = infoWithConsole(tag, msg)
    
    fun infoWithConsole(tag: String, msg: String, console: Boolean = true) {
        log(Log.INFO, tag, msg, console)
    }
    
    fun debug(tag: String, msg: String) = debugWithConsole(tag, msg)
    
    fun debugWithConsole(tag: String, msg: String, console: Boolean = true) {
        log(Log.DEBUG, tag, msg, console)
    }
    
    fun log(level: Int, tag: String, msg: String, console: Boolean) {
        if (console) {
            AppLog.println(level, tag, msg)
        }
        
        synchronized(recentLines) {
            // The shared SimpleDateFormat is used inside the lock, so calls from different threads
            // never format at the same time.
            val timestamp = timestampFormat.format(Date())
            recentLines.addLast("$timestamp $tag: $msg")
        }
        
        trimToLimit()
    }
    
    fun trimToLimit() {
        // Trimming waits until more than 150 lines are held, then drops the oldest down to 100.
        // For example, at 151 lines, 51 are removed.
        if (recentLines.size() > maxLines * 1.5) {
            synchronized(recentLines) {
                recentLines.removeFromStart(recentLines.size() - maxLines)
            }
        }
    }
    
    companion object {
        @JvmStatic
        val instance: AppLogger by lazy {
            InstanceHolder.instance
        }
    }

    private object InstanceHolder {
        val instance: AppLogger = AppLogger()
    }
}
