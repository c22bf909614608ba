/*
 * Wraps a connected Socket's streams for byte-level reads and writes. Read and write timeouts
 * start at -1, and the capability flags are fixed.
 */
package app.ansi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnection {
    private OutputStream output;
    private InputStream input;
    private Socket socket;
    public int readTimeout;
    public int writeTimeout;
    public final boolean supportsReadTimeout = true;
    public final boolean supportsRetry = false;
    public final boolean keepAlive = true;
    public final boolean isBlocking = true;

    public SocketConnection(Socket socket) throws IOException {
        this.socket = socket;
        output = socket.getOutputStream();
        input = this.socket.getInputStream();
        readTimeout = -1;
        writeTimeout = -1;
    }

    public void reset() {
    }

    /**
     * Returns the byte count from InputStream.read. End of stream (-1) and any exception are
     * logged at debug level and reported as 0, so callers never see -1 or an exception.
     */
    public int readBytes(byte buffer[], int offset, int length) {
        try {
            int result = input.read(buffer, offset, length);

            if (result == -1) {
                throw new IOException("Read failed");
            } else {
                return result;
            }
        } catch (Exception e) {
            AppLog.debug(this.toString(), e.getMessage());
        }

        return 0;
    }

    /**
     * Unlike readBytes, a write failure propagates as an IOException.
     */
    public void writeBytes(byte buffer[], int offset, int length) throws IOException {
        output.write(buffer, offset, length);
    }
}
