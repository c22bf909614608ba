/*
 * Checks ConnectionKind.parse on setting strings, and the type, address and description that
 * ConnectionConfig.create gives for a site number and kind. It also checks that a config
 * serialised as its base type comes back through Gson as its subclass.
 */
package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import mong.moptt.core.connection.ConnectionType;

/** The connection mode setting ("websocket", "ssh", "telnet:<port>") and the site choose where to connect. */
public class ConnectionConfigTest {

    @Test
    public void kindsParseFromTheirSettingValue() {
        ConnectionKind telnet = ConnectionKind.Companion.parse("telnet:23");
        assertEquals(Integer.valueOf(23), telnet.getTelnetPort());
        assertFalse(telnet.isSecure());
        // Kinds compare by value: a parsed telnet port equals ofPort of the same port.
        assertEquals(ConnectionKind.ofPort(23), telnet);
        assertEquals(ConnectionKind.getSsh(), ConnectionKind.Companion.parse("ssh"));
        assertTrue(ConnectionKind.Companion.parse("websocket").isSecure());
        // A non-numeric port and an unknown scheme both give null rather than an exception.
        assertNull(ConnectionKind.Companion.parse("telnet:x"));
        assertNull(ConnectionKind.Companion.parse("http"));
    }

    @Test
    public void siteAndKindGiveTheAddress() {
        // Site 1 with the default kind gives the websocket connection.
        ConnectionConfig ws = ConnectionConfig.create(1, ConnectionKind.getDefault());
        assertEquals(ConnectionType.Websocket, ws.getType());
        assertEquals("wss://ws.ptt.cc/bbs", ws.getUrl());

        ConnectionConfig ssh = ConnectionConfig.create(2, ConnectionKind.getSsh());
        assertEquals(ConnectionType.SSH, ssh.getType());
        assertEquals("ptt2.cc:22", ssh.getUrl());
        assertEquals("安全連線: SSH", ssh.describe());

        // For telnet, the port comes from the kind and the host from the site.
        ConnectionConfig telnet = ConnectionConfig.create(1, ConnectionKind.ofPort(443));
        assertEquals(ConnectionType.Telnet, telnet.getType());
        assertEquals("ptt.cc:443", telnet.getUrl());
        assertEquals("連接埠: 443", telnet.describe());

        // Site 5 gives the Web type even with the SSH kind, so the site decides the type over the
        // kind here.
        assertEquals(ConnectionType.Web, ConnectionConfig.create(5, ConnectionKind.getSsh()).getType());
    }

    @Test
    public void configKeepsItsClassThroughJson() {
        // As a saved login page state holds it: a field declared as ConnectionConfig.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(ConnectionConfig.getTypeAdapterFactory()).create();
        String json = gson.toJson(ConnectionConfig.create(2, ConnectionKind.getSsh()), ConnectionConfig.class);
        ConnectionConfig back = gson.fromJson(json, ConnectionConfig.class);
        assertEquals(PttConnectionConfig.class, back.getClass());
        assertEquals("ptt2.cc:22", back.getUrl());
    }
}
