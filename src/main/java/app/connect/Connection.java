/*
 * Abstract base for a byte-stream connection: a factory picks an SSH, WebSocket or Telnet subclass
 * from the config type, and each subclass supplies the input and output streams. Text goes through
 * a writer that wraps the output stream and is created on first use. Raw byte writes flush that
 * writer first, so buffered text reaches the stream before the bytes.
 */
package app.connect;

import app.ansi.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import mong.moptt.core.connection.ConnectionType;

public abstract class Connection {
    // shared state code, checked by subclasses right after connecting
    public static int state = 0;
    protected boolean connected = false;
    OutputStreamWriter writer;
    /**
     * Created on first use, so getOutputStream must already return a stream by the first text
     * write or flush2.
     */
    private OutputStreamWriter getWriter() {
        if (writer == null) {
            writer = new OutputStreamWriter(getOutputStream());
        }
        return writer;
    }
    /**
     * Any type other than SSH or Websocket, including null, yields a Telnet connection.
     */
    public static Connection create(ConnectionConfig config) {
        if (config.getType() == ConnectionType.SSH) {
            AppLog.verbose("ClientConnection", "Create SSH connection");
            return new SshConnection();
        } else if (config.getType() == ConnectionType.Websocket) {
            AppLog.verbose("ClientConnection", "Create Websocket connection");
            return new WebSocketConnection();
        } else {
            AppLog.verbose("ClientConnection", "Create Telnet connection");
            return new TelnetConnection();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect2(String url) throws IOException, InterruptedException {
    }

    public abstract InputStream getInputStream();

    public int getChunkSize() {
        return -1;
    }

    public abstract OutputStream getOutputStream();

    public void disconnect() {
    }

    public int read2( byte[] buffer, int offset, int length) throws IOException {
        return getInputStream().read(buffer, offset, length);
    }

    public void writeText(String text) throws IOException {
        getWriter().write(text);
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
        // Flushing pending text first keeps text and raw bytes in call order; no writer is created
        // when no text was written.
        if (writer != null) {
            writer.flush();
        }
        getOutputStream().write(bytes, offset, length);
    }

    public void writeAndFlush(byte[] bytes, int offset, int length) throws IOException {
        if (writer != null) {
            writer.flush();
        }
        OutputStream output = getOutputStream();
        output.write(bytes, offset, length);
        // Unlike writeBytes, this also flushes the output stream after writing.
        output.flush();
    }

    public void flush2() throws IOException {
        // Creates the writer if absent; flushing it also flushes the wrapped output stream.
        getWriter().flush();
    }
}
