/*
 * Opens a TCP socket to a login server as soon as it is constructed and hands it out wrapped in a
 * SocketConnection. Connection failures are not thrown; they are logged and attached as extra info
 * for error reports.
 */
package app.ansi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import mong.moptt.ErrorReportDialog;

public class LoginServerConnection {
    final int bufferSize = 2048;
    /**
     * Connect timeout in milliseconds, so 20 s.
     */
    final int connectTimeout = 20000;
    Socket socket = null;

    public LoginServerConnection(String host, int port) {
        connect(host, port);
    }

    public void disconnect() throws IOException {
        if (this.socket != null)
            this.socket.close();
    }

    public String connect(String host, int port) {
        try {
            SocketFactory factory = SocketFactory.getDefault();
            socket = factory.createSocket();

            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, connectTimeout);
        } catch (IOException e) {
            ErrorReportDialog.setExtraInfo("Login server: " + host + ":" + port + " "
                + "Error: " + e.getMessage());
            AppLog.error(toString(), e.getMessage(), e);
        }

        // Always returns an empty string, whether or not the connect succeeded.
        return "";
    }

    public SocketConnection openConnection() throws IOException {
        return new SocketConnection(socket);
    }
}
