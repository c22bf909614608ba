/*
 * Waits for a given text to appear on a ScreenBuffer. It is a LineWatcher that serves as its own
 * WatchListener: each matched change passes the whole screen text to onMatch, which looks for the
 * text, calls the TextListener and stops the watcher. The factories only set the region, so the
 * caller must still call start; createSimple and createWithFunction use (-1,-1) for both corners.
 */
package app.ansi

import android.graphics.Point
import org.apache.commons.lang3.StringUtils
import mong.moptt.AppLogger
import mong.moptt.extensions.tagFor

class TextWatcher2(
    watchText: String,
    buffer: ScreenBuffer,
    private var listener2: TextListener?
) : LineWatcher(buffer), LineWatcher.WatchListener {

    private val text: String = watchText

    companion object {

        @JvmStatic
        fun createSimple(watchText: String, buffer: ScreenBuffer, listener: TextListener): TextWatcher2  {
            return createRange(watchText, buffer, Point(-1, -1), Point(-1, -1), listener)
        }

        fun createWithFunction(watchText: String, buffer: ScreenBuffer, listener: ((String) -> Unit)): TextWatcher2 {
            return createRange(watchText, buffer, Point(-1, -1), Point(-1, -1), object : TextListener {
                override fun onText(screen: String) {
                    listener.invoke(screen)
                }
            })
        }


        fun createRange(watchText: String, buffer: ScreenBuffer, watchStart: Point, watchEnd: Point, listener: TextListener): TextWatcher2 {
            val watcher = TextWatcher2(watchText, buffer, listener)
            watcher.start = watchStart
            watcher.end = watchEnd
            return watcher
        }
    }

    interface TextListener {
        fun onText(screen: String)
    }

    init {
        // Set in init because this cannot be handed to the superclass constructor, and the
        // protected LineWatcher constructor leaves listener null.
        listener = this
        AppLogger.instance.infoWithConsole(tagFor(this), "Watch: $text")
    }

    override fun onMatch(screen: String) {
        // The text may stand anywhere on the screen (a prompt, a message line).
        if (StringUtils.contains(screen, text)) {
            AppLogger.instance.infoWithConsole(tagFor(this), "Watched: $text")
            listener2?.onText(screen)
            // stop removes the watcher from the buffer, so onText fires at most once per start.
            stop()
        }
    }
}
