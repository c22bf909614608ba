/*
 * Telnet connection that opens a socket through LoginServerConnection and wraps its transport in a
 * TelnetOptions object with a SocksStatusHandler attached. Reads, raw writes and the output stream
 * all go through that object. connect2 must run before any read or write, since those use the
 * telnet field it sets.
 */
package app.connect;

import app.ansi.LoginServerConnection;
import app.ansi.AppLog;
import app.ansi.SocketConnection;
import app.ansi.SocksStatusHandler;
import app.ansi.TelnetOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TelnetConnection extends Connection {
    LoginServerConnection socket;
    SocketConnection transport;
    TelnetOptions telnet;
    SocksStatusHandler listener;

    @Override
    public void connect2(String url) throws IOException, InterruptedException {
        super.connect2(url);
        String[] splitHost = url.split(":");
        socket = new LoginServerConnection(splitHost[0], Integer.parseInt(splitHost[1]));
        transport = socket.openConnection();
        telnet = new TelnetOptions(transport);
        listener = new SocksStatusHandler();
        telnet.addHandler(listener);

        // this state code aborts the attempt after a short delay
        if (state == 3) {
            try {
                // Shared state code 3 makes the attempt fail after about three seconds; an
                // interrupt only shortens the wait.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // ignore
            }
            throw new IOException("Connection failed");
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // If socket.disconnect throws, the error is logged, socket stays set, and the transport is
        // still reset below.
        if (socket != null) {
            try {
                socket.disconnect();
                socket = null;
            } catch (IOException e) {
                AppLog.error(this.toString(), e.getMessage(), e);
            }
        }
        if (transport != null) {
            transport.reset();
            transport = null;
        }
    }

    /**
     * Returns null; read2 is overridden, so the base read2, which reads from this stream, is not
     * used.
     */
    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return telnet.getOutputStream();
    }

    @Override
    public int read2( byte[] buffer, int offset, int length) throws IOException {
        try {
            return telnet.processInput(buffer, offset, length);
        } catch (Exception e) {
            // Any exception, including an IOException, is logged and wrapped in a new IOException.
            AppLog.error(this.toString(), e.getMessage(), e);
            throw new IOException(e);
        }
    }

    @Override
    public void writeAndFlush(byte[] bytes, int offset, int length) throws IOException {
        telnet.sendRaw(bytes, offset, length);
    }
}
