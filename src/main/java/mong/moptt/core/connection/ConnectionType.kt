/*
 * Lists four connection kinds; @Keep stops code shrinking from renaming or removing them.
 */
package mong.moptt.core.connection

import androidx.annotation.Keep

@Keep
enum class ConnectionType {
    Telnet,
    SSH,
    Websocket,
    Web
}
