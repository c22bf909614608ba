/*
 * Describes one server connection as a port, a connection type and a URL, and turns a port plus a
 * ConnectionKind into the matching config subclass. A single companion Gson serializes every
 * instance. That Gson is built with a runtime type adapter factory that knows the base class and
 * two subclasses, and the same factory is exposed for other Gson setups.
 */
package app.connect

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import mong.moptt.core.connection.ConnectionType

open class ConnectionConfig(
    val port: Int,
    val type: ConnectionType,
    val url: String
) {
    /**
     * Marked transient so Gson leaves it out of the JSON; describe() in this class always returns
     * this fixed text.
     */
    @Transient
    private val description: String = "(unknown)"

    open fun describe(): String = description

    fun toJson(): String = gson.toJson(this)

    override fun toString(): String {
        return toJson() ?: "(unknown)"
    }

    companion object {
        private val defaultInstance: ConnectionConfig =
            ConnectionConfig(5, ConnectionType.Web, "https://www.ptt.cc/bbs/index.html")

        // The class label gets its own field name; the default, "type", is taken by the
        // connection type, so the label was lost and configs could not be read back.
        private val typeAdapterFactory: RuntimeTypeAdapterFactory<*> =
            RuntimeTypeAdapterFactory.of(ConnectionConfig::class.java, "configClass")
                .registerSubtype(ConnectionConfig::class.java)
                .registerSubtype(PttConnectionConfig::class.java)
                .registerSubtype(TelnetConfig::class.java)

        private val gson: Gson =
            GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory).create()

        @JvmStatic
        fun getDefault(): ConnectionConfig = defaultInstance

        @JvmStatic
        fun getTypeAdapterFactory(): RuntimeTypeAdapterFactory<*> = typeAdapterFactory

        fun getHost(port: Int): String {
            return when (port) {
                1 -> "ptt.cc"
                2 -> "ptt2.cc"
                else -> ""
            }
        }

        @JvmStatic
        fun create(port: Int, type: ConnectionKind): ConnectionConfig {
            // Checked first, so port 5 yields the shared default instance whatever the kind.
            if (port == 5) return getDefault()

            if (type == ConnectionKind.getWebsocket()) {
                return PttConnectionConfig.createWebsocket(port)
            }

            if (type == ConnectionKind.getSsh()) {
                return PttConnectionConfig.createSsh(port)
            }

            // Only telnet kinds carry a port: a kind of telnet:23 gives TelnetConfig(port, 23). A
            // kind matching none of the checks is retried with the default kind.
            type.telnetPort?.let {
                return TelnetConfig(port, it)
            }

            return create(port, ConnectionKind.getDefault())
        }
    }
}
