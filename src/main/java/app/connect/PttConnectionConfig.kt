/*
 * Builds websocket and SSH configs whose URL is derived from ConnectionConfig.getHost, and labels
 * them with the matching ConnectionKind text.
 */
package app.connect

import mong.moptt.core.connection.ConnectionType

class PttConnectionConfig(port: Int, type: ConnectionType, url: String) :
    ConnectionConfig(port, type, url) {

    override fun describe(): String {
        return when (type) {
            ConnectionType.Websocket -> ConnectionKind.getWebsocket().toString()
            ConnectionType.SSH -> ConnectionKind.getSsh().toString()
            else -> throw AssertionError("Unexpected case")
        }
    }

    companion object {
        fun createSsh(port: Int): PttConnectionConfig {
            return PttConnectionConfig(
                port,
                ConnectionType.SSH,
                "${ConnectionConfig.getHost(port)}:22"
            )
        }

        fun createWebsocket(port: Int): PttConnectionConfig {
            return PttConnectionConfig(
                port,
                ConnectionType.Websocket,
                "wss://ws.${ConnectionConfig.getHost(port)}/bbs"
            )
        }
    }
}
