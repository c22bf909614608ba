/*
 * Drives TelnetOptions over a real loopback socket pair. The test writes as the server through
 * bbs, and TelnetOptions reads the client end through processInput. The replies TelnetOptions
 * sends are read back from bbs with sent. A SocksStatusHandler subclass records the option pairs
 * parsed from a STATUS subnegotiation into statusPairs.
 */
package app.ansi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Telnet option negotiation and data escaping, as TelnetConnection joins TelnetOptions and SocksStatusHandler. */
public class TelnetOptionsTest {
    /**
     * Command and option codes are kept as ints; bytes() narrows them, so 255 becomes the signed
     * byte -1.
     */
    static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253, DONT = 254;
    static final int ECHO = 1, STATUS = 5, TTYPE = 24;

    ServerSocket server;
    Socket bbs;
    TelnetOptions telnet;
    byte[][] statusPairs = new byte[2][];

    @Before
    public void connect() throws Exception {
        // Port 0 takes any free port. The client connects before accept is called, which the
        // backlog of 1 allows.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        bbs = server.accept();
        telnet = new TelnetOptions(new SocketConnection(client));
        telnet.addHandler(new SocksStatusHandler() {
            @Override
            protected void onStatusPairs(byte[] myPairs, byte[] yourPairs) {
                statusPairs[0] = myPairs;
                statusPairs[1] = yourPairs;
            }
        });
    }

    @After
    public void close() throws Exception {
        bbs.close();
        server.close();
    }

    @Test
    public void acceptsKnownOptionsRefusesOthersAndStripsCommands() throws Exception {
        // WILL ECHO and WILL STATUS are accepted with DO, and DO TTYPE is refused with WONT. IAC
        // IAC yields one 0xFF data byte. The SB ... SE block is removed from the data and handed
        // to the handler.
        byte[] data = receive(IAC, WILL, ECHO, IAC, DO, TTYPE, IAC, WILL, STATUS, 'h', 'i', IAC, IAC,
                IAC, SB, STATUS, 0, WILL, ECHO, DO, 3, IAC, SE, '!');
        assertArrayEquals(bytes('h', 'i', 0xFF, '!'), data);
        assertArrayEquals(bytes(IAC, DO, ECHO, IAC, WONT, TTYPE, IAC, DO, STATUS), sent(9));
        assertArrayEquals(bytes(ECHO), statusPairs[0]);
        // The WILL entry lands in the first array and the DO entry in the second.
        assertArrayEquals(bytes(3), statusPairs[1]);

        // An option already on is not acknowledged again; turning it off is.
        receive(IAC, WILL, ECHO, 'x', IAC, WONT, ECHO, 'y');
        // Exactly three bytes arrive with none left over, so the repeated WILL drew no reply.
        assertArrayEquals(bytes(IAC, DONT, ECHO), sent(3));
    }

    @Test
    public void outgoingDataDoublesIac() throws Exception {
        telnet.getOutputStream().write(bytes('A', 0xFF, 'B'));
        // Outgoing 0xFF is doubled so the server does not read it as the start of a command.
        assertArrayEquals(bytes('A', 0xFF, 0xFF, 'B'), sent(4));
    }

    /**
     * Assumes one processInput call returns every data byte of what was just written.
     */
    byte[] receive(int... input) throws Exception {
        OutputStream out = bbs.getOutputStream();
        out.write(bytes(input));
        out.flush();
        byte[] buf = new byte[256];
        int n = telnet.processInput(buf, 0, buf.length);
        byte[] data = new byte[n];
        System.arraycopy(buf, 0, data, 0, n);
        return data;
    }

    byte[] sent(int count) throws Exception {
        // A missing reply fails after two seconds instead of blocking the test.
        bbs.setSoTimeout(2000);
        InputStream in = bbs.getInputStream();
        byte[] buf = new byte[count];
        for (int n = 0; n < count; ) {
            n += in.read(buf, n, count - n);
        }
        // No byte beyond count has arrived by now, so an extra reply fails the test.
        assertEquals(0, in.available());
        return buf;
    }

    /**
     * Each int is narrowed to its low byte.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
