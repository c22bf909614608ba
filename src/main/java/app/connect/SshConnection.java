/*
 * Opens an SSH shell channel to a host:port address as user bbs and serves that channel's streams
 * for reading and writing. connect2 retries once with a password on an authentication failure,
 * then aborts if the shared state code is 1 or 2. JSch errors are logged and rethrown as
 * IOException.
 */
package app.connect;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import app.ansi.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SshConnection extends Connection {
    Session session;
    Channel channel;
    InputStream input;
    OutputStream output;

    @Override
    public void connect2(String url) throws IOException, InterruptedException {
        super.connect2(url);
        try {
            session = createSession(url);
            try {
                session.connect();
            } catch (JSchException e) {
                // Only the exact message "Auth fail" triggers the retry; a new session is built
                // for it, and a second failure reaches the outer catch.
                if (e.getMessage() != null && e.getMessage().equals("Auth fail")) {
                    // retry with password authentication
                    session = createSession(url);
                    session.setPassword("bbs");
                    session.connect();
                } else {
                    throw e;
                }
            }
            channel = session.openChannel("shell");
            channel.connect();
            input = channel.getInputStream();
            output = channel.getOutputStream();

            // these state codes abort the attempt after a short delay
            if (state == 1 || state == 2) {
                try {
                    // The failure comes after about three seconds; an interrupt only ends the wait
                    // early, and the IOException is still thrown.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // ignore
                }
                throw new IOException("Connection failed");
            }

        } catch (JSchException e) {
            AppLog.error(this.toString(), e.getMessage(), e);
            throw new IOException(e);
        }
    }

    private Session createSession(String url) throws JSchException {
        JSch jsch = new JSch();
        // For "host:22" this gives host "host" and port 22; without a colon the index throws, and
        // a non-numeric port throws NumberFormatException.
        String[] splitHost = url.split(":");
        Session session = jsch.getSession("bbs", splitHost[0], Integer.parseInt(splitHost[1]));
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        return session;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Closes the channel before its session; nulling both makes a repeated disconnect do
        // nothing.
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        if (session != null) {
            session.disconnect();
            session = null;
        }

    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public int getChunkSize() {
        return 1024;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }
}
