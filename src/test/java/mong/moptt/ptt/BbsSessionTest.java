/*
 * Exercises PttClient against a local BBS server, started for each test from a temporary copy of
 * bbs-data.json so that changes such as the overloaded flag never touch the shared file. The
 * server's port goes into the system properties named by PttClient for its telnet and websocket
 * addresses. The ssh address is set only inside the test that starts ssh. connected and loggedIn
 * make clients with a 5-second timeout and record each one in clients, and stopBbs disconnects all
 * of them before closing the server.
 */
package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mong.moptt.HostApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.connect.ConnectionConfig;
import app.connect.ConnectionKind;
import bbs.StandInBbs;

/**
 * The BBS session (PttClient) against the stand-in BBS: the parts the screens' tests
 * (mong.moptt.BbsJobsTest, over the default websocket) do not reach: the overload notice (and its
 * close, expected), a wait that sees the screen come before it, the
 * ssh connection, restoring the saved pages on a new connection, the user info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BbsSessionTest {
    StandInBbs bbs;
    Path data;
    /**
     * Each client a test makes is added here, so the teardown disconnects it even when an
     * assertion fails partway through.
     */
    final List<PttClient> clients = new ArrayList<>();

    @Before
    public void startBbs() throws Exception {
        data = Files.createTempFile("bbs-data", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the target file.
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        bbs = StandInBbs.start(data);
        System.setProperty(PttClient.TELNET_ADDRESS_PROPERTY, "127.0.0.1:" + bbs.getPort());
        System.setProperty(PttClient.WEBSOCKET_URL_PROPERTY, "ws://127.0.0.1:" + bbs.getPort() + "/bbs");
    }

    @After
    public void stopBbs() throws Exception {
        for (PttClient c : clients) {
            // Clients disconnect before the server closes, and the properties are cleared
            // afterwards so later tests do not reach a closed port.
            c.disconnect(true);
        }
        bbs.close();
        System.clearProperty(PttClient.TELNET_ADDRESS_PROPERTY);
        System.clearProperty(PttClient.WEBSOCKET_URL_PROPERTY);
        Files.deleteIfExists(data);
    }

    PttClient connected() {
        PttClient c = new PttClient();
        c.timeout = 5000;
        clients.add(c);
        // connect and login return null on success, so any message they return fails the test at
        // this line.
        assertNull(c.connect(ConnectionConfig.create(1, ConnectionKind.ofPort(23)), null));
        return c;
    }

    PttClient loggedIn() {
        PttClient c = connected();
        assertNull(c.login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
        return c;
    }

    static List<String> names(Board[] boards) {
        List<String> names = new ArrayList<>();
        for (Board b : boards) {
            names.add(b.Name);
        }
        return names;
    }

    @Test
    public void reportsAnOverloadedServer() throws Exception {
        // The flag is set before connecting, so the server answers with its notice instead of the
        // login prompt.
        bbs.getData().overloaded = true;
        PttClient c = new PttClient();
        clients.add(c);
        // the BBS closes the connection after its notice (read whole over the app's default websocket):
        // the close is expected, no lost connection to report
        java.util.concurrent.CompletableFuture<Boolean> expected = new java.util.concurrent.CompletableFuture<>();
        c.onDisconnected = e -> {
            expected.complete(e.expected);
            return null;
        };
        assertNull(c.connect(ConnectionConfig.create(1, ConnectionKind.getWebsocket()), null));
        assertEquals(PttClient.OVERLOADED, c.login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
        // get waits at most 5 seconds and throws TimeoutException if no disconnect is reported;
        // true means the close was flagged as expected.
        assertTrue(expected.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void aWaitSeesTheScreenThatCameBeforeIt() throws Exception {
        // EmailVerifyPage is a PttClient, so it is kept in clients and disconnected like the
        // others.
        EmailVerifyPage c = new EmailVerifyPage();
        c.timeout = 5000;
        clients.add(c);
        assertNull(c.connect(ConnectionConfig.create(1, ConnectionKind.ofPort(23)), null));
        assertTrue(c.waitForText(PttClient.PROMPT_USERNAME, 5000));
        // waitForRegex runs after the prompt has already arrived, so it has to match the screen
        // already received rather than wait for new output.
        assertTrue(ClientExtensionsKt.waitForRegex(c, "請輸入代號").isMatched());
    }

    @Test
    public void restoresTheSavedPagesOnANewConnection() throws Exception {
        PttClient c = loggedIn();
        // Loading the class boards and entering a board gives the history saved pages to persist.
        c.getClassBoards();
        c.enterBoard("2Life", 2);
        c.persistHistory();
        c.disconnect(true);
        PttClient again = new PttClient();
        again.timeout = 5000;
        clients.add(again);
        // A fresh client restores the first client's history and must come back logged in, with
        // the saved board list in its original order.
        again.restoreState(c.getHistory(), true);
        assertTrue(again.isLoggedIn());
        assertEquals(List.of("Chat", "Gossiping", "Beauty"), names(again.readBoardList()));
    }

    @Test
    public void logsInOverSsh() throws Exception {
        // startSsh returns the port of the ssh listener it opens.
        System.setProperty(PttClient.SSH_ADDRESS_PROPERTY, "127.0.0.1:" + bbs.startSsh());
        try {
            PttClient c = new PttClient();
            c.timeout = 5000;
            clients.add(c);
            assertNull(c.connect(ConnectionConfig.create(1, ConnectionKind.getSsh()), null));
            assertNull(c.login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
            // After an ssh login the client must be on the main page.
            assertEquals(PageType.Main, c.getPageType());
        } finally {
            System.clearProperty(PttClient.SSH_ADDRESS_PROPERTY);
        }
    }

    @Test
    public void readsTheUserInfo() throws Exception {
        UserInfo info = loggedIn().getUserInfo();
        assertEquals("mopttuser", info.ID);
        assertEquals("mopttuser@mail.test", info.email);
    }

}
