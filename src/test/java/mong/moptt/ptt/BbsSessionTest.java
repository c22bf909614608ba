package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The BBS session (PttClient) against the stand-in BBS over telnet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BbsSessionTest {
    StandInBbs bbs;
    Path data;
    final List<PttClient> clients = new ArrayList<>();

    @Before
    public void startBbs() throws Exception {
        data = Files.createTempFile("bbs-data", ".json");
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        bbs = StandInBbs.start(data);
        System.setProperty(PttClient.TELNET_ADDRESS_PROPERTY, "127.0.0.1:" + bbs.getPort());
        System.setProperty(PttClient.WEBSOCKET_URL_PROPERTY, "ws://127.0.0.1:" + bbs.getPort() + "/bbs");
    }

    @After
    public void stopBbs() throws Exception {
        for (PttClient c : clients) {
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
    public void logsInToTheMainMenu() {
        PttClient c = loggedIn();
        assertTrue(c.isLoggedIn());
        assertEquals(PageType.Main, c.getPageType());
        assertEquals("mopttuser", c.getUsername());
    }

    @Test
    public void refusesAWrongPassword() {
        PttClient c = connected();
        assertEquals(PttClient.WRONG_PASSWORD, c.login("mopttuser", "nope", true, PttClient2.ReplyOptions.of(true)));
        assertFalse(c.isLoggedIn());
    }

    @Test
    public void answersTheDuplicateSessionQuestion() throws Exception {
        PttClient first = loggedIn();
        Boolean[] asked = {false};
        PttClient second = connected();
        String error = second.login("mopttuser", "mopttpass", true, new PttClient2.CallbackWrapper() {
            @Override
            public void invokeWith(kotlin.jvm.functions.Function1 callback) {
                asked[0] = true;
                callback.invoke(true);
            }
        });
        assertNull(error);
        assertTrue(asked[0]);
        long end = System.currentTimeMillis() + 5000;
        while (first.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(first.isConnected());
    }

    interface Work<T> {
        T run() throws Exception;
    }

    /** Runs key work off the main thread, as the app's workers do. */
    static <T> T offMain(Work<T> work) throws Exception {
        Object[] result = new Object[2];
        Thread t = new Thread(() -> {
            try {
                result[0] = work.run();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        t.start();
        t.join(60000);
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        } else if (result[1] instanceof Error) {
            throw (Error) result[1];
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    @Test
    public void favouritesAreListedAddedMovedAndRemoved() throws Exception {
        PttClient c = loggedIn();
        assertEquals(List.of("SYSOP", "Gossiping", "C_Chat"), names(c.getFavorites()));
        List<String> after = offMain(() -> {
            c.addFavoriteBoard("Stock", -1);
            c.moveFavorite(3, 0);
            c.removeFavorite("Gossiping", 3);
            return names(c.readBoardList());
        });
        assertEquals(List.of("Stock", "SYSOP", "C_Chat"), after);
        c.disconnect(false);
        assertEquals(List.of("Stock", "SYSOP", "C_Chat"), names(loggedIn().getFavorites()));
    }

    @Test
    public void reportsAnOverloadedServer() throws Exception {
        bbs.getData().overloaded = true;
        assertEquals(PttClient.OVERLOADED, connected().login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
    }

    @Test
    public void logsInOverWebsocket() {
        PttClient c = new PttClient();
        c.timeout = 5000;
        clients.add(c);
        assertNull(c.connect(ConnectionConfig.create(1, ConnectionKind.getWebsocket()), null));
        assertNull(c.login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
        assertEquals(PageType.Main, c.getPageType());
    }

    @Test
    public void classesOpenIntoFoldersAndBoards() throws Exception {
        PttClient c = loggedIn();
        Board[] classes = c.getClassBoards();
        assertEquals("2Life", classes[1].Name);
        assertEquals(BoardType.Class, classes[1].Type);
        c.enterBoard("2Life", 2);
        Board[] life = c.readBoardList();
        assertEquals(List.of("Chat", "Gossiping", "Beauty"), names(life));
        c.enterBoard("Gossiping", 2);
        assertEquals(PageType.PostList, c.getPageType());
        assertEquals(List.of("Gossiping", "C_Chat", "Stock", "Baseball"), names(c.getHotBoards()));
    }

    @Test
    public void searchesBoardsByName() throws Exception {
        PttClient c = loggedIn();
        assertEquals(List.of("C_Chat", "C_Book"), names(c.findBoards("C_")));
        assertEquals(List.of("Stock"), names(c.findBoards("sto")));
        assertEquals(0, c.findBoards("zzz").length);
    }

    @Test
    public void restoresTheSavedPagesOnANewConnection() throws Exception {
        PttClient c = loggedIn();
        c.getClassBoards();
        c.enterBoard("2Life", 2);
        c.persistHistory();
        c.disconnect(true);
        PttClient again = new PttClient();
        again.timeout = 5000;
        clients.add(again);
        again.restoreState(c.getHistory(), true);
        assertTrue(again.isLoggedIn());
        assertEquals(List.of("Chat", "Gossiping", "Beauty"), names(again.readBoardList()));
    }

    @Test
    public void logsInOverSsh() throws Exception {
        System.setProperty(PttClient.SSH_ADDRESS_PROPERTY, "127.0.0.1:" + bbs.startSsh());
        try {
            PttClient c = new PttClient();
            c.timeout = 5000;
            clients.add(c);
            assertNull(c.connect(ConnectionConfig.create(1, ConnectionKind.getSsh()), null));
            assertNull(c.login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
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

    @Test
    public void logsOutAndSwitchesServer() throws Exception {
        PttClient c = loggedIn();
        c.disconnect(false);
        assertFalse(c.isConnected());
        assertFalse(c.isLoggedIn());
        assertNull(c.connect(ConnectionConfig.create(2, ConnectionKind.ofPort(23)), null));
        assertNull(c.login("second", "secondpass", true, PttClient2.ReplyOptions.of(true)));
        assertEquals(2, c.getServerId());
    }
}
