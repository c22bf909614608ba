/*
 * Wraps a connection kind string that must be ssh, websocket or telnet:<port> and rejects anything
 * else at construction. It also supplies shared ssh and websocket instances and display labels for
 * each kind.
 */
package app.connect

class ConnectionKind(val value: String) {

    val isSecure: Boolean
        get() = value == "ssh" || value == "websocket"

    val telnetPort: Int?
        get() {
            return if (value.startsWith("telnet:")) {
                // For telnet:23 this yields 23. A missing or non-numeric port, as in telnet:,
                // throws here, which also makes the constructor fail through the init check.
                value.split(":")[1].toInt()
            } else {
                null
            }
        }

    init {
        if (!isSecure && telnetPort == null) {
            throw IllegalArgumentException("Invalid value: $value")
        }
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hashCode both use only the raw string, so ofPort(23) equals
        // parse("telnet:23").
        return value == (other as? ConnectionKind)?.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return if (isSecure) {
            val protocol = if (this == websocketKind) "Websocket" else "SSH"
            "安全連線: $protocol"
        } else {
            "連接埠: ${telnetPort!!}"
        }
    }

    companion object {
        @JvmStatic
        fun ofPort(port: Int): ConnectionKind {
            return ConnectionKind("telnet:$port")
        }

        /**
         * Returns null instead of throwing for any string that the init check or the port parsing
         * rejects.
         */
        fun parse(rawValue: String): ConnectionKind? {
            return try {
                ConnectionKind(rawValue)
            } catch (_: Exception) {
                null
            }
        }

        private val sshKind = ConnectionKind("ssh")

        private val websocketKind = ConnectionKind("websocket")

        private val defaultKind = websocketKind

        @JvmStatic
        fun getDefault(): ConnectionKind = defaultKind

        @JvmStatic
        fun getSsh(): ConnectionKind = sshKind

        @JvmStatic
        fun getWebsocket(): ConnectionKind = websocketKind
    }
}
