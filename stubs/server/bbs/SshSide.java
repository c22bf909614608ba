package bbs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * The ssh door of the stand-in BBS (PTT's ptt.cc:22, user "bbs"): an Apache MINA SSHD server on
 * 127.0.0.1 whose shell channel runs the same BBS session as telnet. It takes the user bbs with
 * the password bbs, as the app's SshConnection gives on its second try.
 */
class SshSide {
    private final StandInBbs bbs;
    private SshServer server;

    SshSide(StandInBbs bbs) {
        this.bbs = bbs;
    }

    int start() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm(KeyUtils.EC_ALGORITHM);
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((user, password, session) -> "bbs".equals(user) && "bbs".equals(password));
        server.setShellFactory(channel -> new Shell());
        server.start();
        return server.getPort();
    }

    void stop() throws IOException {
        server.stop(true);
    }

    class Shell implements Command {
        InputStream in;
        OutputStream out;
        ExitCallback exit;

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback callback) {
            this.exit = callback;
        }

        public void start(ChannelSession channel, Environment env) {
            Thread t = new Thread(() -> bbs.serveStreams(in, out, () -> exit.onExit(0)), "stand-in BBS ssh session");
            t.setDaemon(true);
            t.start();
        }

        public void destroy(ChannelSession channel) {
        }
    }
}
