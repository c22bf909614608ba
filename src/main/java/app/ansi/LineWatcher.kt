/*
 * Watches a region of a ScreenBuffer and calls back when a change touches it. The companion
 * factories build each watcher, set its start and end points, and wrap the caller's listener with
 * logging. start() registers the watcher with the buffer. After each change batch, onChangeEnd
 * checks the region and, on a hit, passes the full screen text to onMatch. stop() unregisters the
 * watcher and cancels any pending timeout.
 */
package app.ansi

import android.graphics.Point
import org.apache.commons.lang3.StringUtils
import mong.moptt.AppLogger
import mong.moptt.extensions.tagFor
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

open class LineWatcher protected constructor(private val buffer: ScreenBuffer) : ScreenBuffer.ScreenChange() {

    private var active = false
    private var timer: Timer? = null
    var start = Point()
    var end = Point()
    /**
     * Int.MAX_VALUE means no timeout: scheduleTimeout only sets a timer for any other value.
     */
    private var timeoutMillis = Int.MAX_VALUE.toLong()
    var listener: WatchListener? = null

    interface WatchListener {
        fun onMatch(screen: String)

        fun onExpired() {}
    }

    interface ValueListener {
        fun onValue(value: String)
    }

    /**
     * Used by watchArea. The protected constructor leaves listener null until it is assigned.
     */
    private constructor(buffer: ScreenBuffer, listener: WatchListener?) : this(buffer) {
        this.listener = listener
    }

    /**
     * Cancels any earlier timer, so at most one expiry is pending. Timer(true) runs on a daemon
     * thread, so onExpired is called off the caller's thread, and only while the watcher is still
     * active.
     */
    private fun scheduleTimeout() {
        if (timeoutMillis != Int.MAX_VALUE.toLong() && active) {
            val timer = timer
            timer?.cancel()
            this.timer = Timer(true)
            this.timer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (active) {
                        listener?.onExpired()
                    }
                }
            }, timeoutMillis)
        }
    }

    override fun onChangeEnd() {
        super.onChangeEnd()
        // This check runs once per change batch. The listener gets the whole screen text, not only
        // the watched region.
        if (intersects(start, end)) {
            listener?.onMatch(buffer.getText())
            reset()
        }
    }

    /**
     * Clearing active first stops a timer task that is already running from reporting expiry.
     */
    fun stop() {
        active = false
        timer?.cancel()
        timer = null
        buffer.getListeners().remove(this)
    }

    fun start() {
        // active must be set before scheduleTimeout, which does nothing while it is false.
        active = true
        buffer.getListeners().add(this)
        scheduleTimeout()
    }

    companion object {

        @JvmStatic
        fun watchBottomError(buffer: ScreenBuffer, listener: ValueListener): LineWatcher {
            var watcher: LineWatcher? = null
            // Watches the last row: with 24 rows, that is row 23. The var lets the callback reach
            // the watcher for its log tag, and it is assigned before start() can deliver a match.
            watcher = watchLine(buffer, buffer.rows - 1, object : WatchListener {
                override fun onMatch(screen: String) {
                    val bottomLine = buffer.getLine(buffer.rows - 1)
                    // Only bottom lines starting with "◆ " count. Group 1 is the text trimmed up
                    // to the bracket, so "◆ Wrong  [按任意鍵繼續]" gives "Wrong". A row without the
                    // bracket is still being drawn (the screen comes in pieces) and is read later.
                    val matcher = Pattern.compile("◆\\s*(.*?)\\s*\\[按任意鍵繼續").matcher(bottomLine!!)
                    if (StringUtils.startsWith(bottomLine, "◆ ") && matcher.find()) {
                        AppLogger.instance.infoWithConsole(tagFor(watcher!!), "Bottom error watched")
                        val msg = matcher.group(1)
                        listener.onValue(msg)
                    }
                }

                override fun onExpired() {
                }
            })
            AppLogger.instance.infoWithConsole(tagFor(watcher), "Create bottom error watch")
            return watcher
        }

        fun watchBottomErrorFn(buffer: ScreenBuffer, listener: ((String) -> Unit)): LineWatcher {
            return watchBottomError(buffer, object : ValueListener {
                override fun onValue(value: String) {
                    listener(value)
                }
            })
        }

        // 可以 watch 多行
        fun watchRange(buffer: ScreenBuffer, startPos: Int, endPos: Int, listener: WatchListener): LineWatcher {
            // Both points use x = -1 and the row as y, so watchLine(buffer, 5, l) gives start (-1,
            // 5) and end (-1, -1).
            return watchArea(buffer, Point(-1, startPos), Point(-1, endPos), listener)
        }

        @JvmStatic
        fun watchLine(buffer: ScreenBuffer, pos: Int, listener: WatchListener): LineWatcher {
            return watchRange(buffer, pos, -1, listener)
        }

        fun watchArea(buffer: ScreenBuffer, watchStart: Point, watchEnd: Point, listener: WatchListener): LineWatcher {
            var watcher: LineWatcher? = null
            watcher = LineWatcher(buffer, object : WatchListener {
                override fun onMatch(screen: String) {
                    AppLogger.instance.infoWithConsole(tagFor(watcher!!), "Change watched: $watchStart to $watchEnd")
                    listener.onMatch(screen)
                }

                override fun onExpired() {
                    listener.onExpired()
                }
            })
            watcher.start = watchStart
            watcher.end = watchEnd
            AppLogger.instance.infoWithConsole(tagFor(watcher), "Create watch: $watchStart to $watchEnd")
            return watcher
        }
    }
}
