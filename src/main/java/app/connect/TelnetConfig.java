/*
 * Telnet config whose address joins the host chosen by kind with the given port, and whose
 * description is derived from the port alone.
 */
package app.connect;

import mong.moptt.core.connection.ConnectionType;

public final class TelnetConfig extends ConnectionConfig {
    private final int port2;

    public TelnetConfig(int kind, int port) {
        super(kind, ConnectionType.Telnet, ConnectionConfig.Companion.getHost(kind) + ":" + port);
        this.port2 = port;
    }

    @Override
    public String describe() {
        return ConnectionKind.ofPort(port2).toString();
    }
}
