/*
 * Loads class-board menus, the hot-board index and a default board list through the app's web
 * classes. They run against a local HTTP server fed by a JSON file. moptt.web.site points them at
 * that server for the whole class.
 */
package app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.web.PttWebServer;

/** Guest mode's jobs through the app's web classes, against the stand-in web site. */
@RunWith(RobolectricTestRunner.class)
public class WebSiteTest {
    static PttWebServer server;

    @BeforeClass
    public static void startSite() throws Exception {
        server = PttWebServer.load(Paths.get("stubs/server/data/ptt-web.json")).start(0);
        System.setProperty("moptt.web.site", server.getUrl());
    }

    @AfterClass
    public static void stopSite() {
        System.clearProperty("moptt.web.site");
        server.stop();
    }

    /**
     * Board names in order, so lists can be compared.
     */
    private static List<String> names(Board[] boards) {
        return Arrays.stream(boards).map(b -> b.Name).collect(Collectors.toList());
    }

    @Test
    public void classBoardsOpenByName() {
        Board[] root = new ClassBoardLoader("分類看板").load();
        assertEquals(Arrays.asList("綜合", "生活娛樂館", "運動"), names(root));
        // A category entry has type Class and keeps its position as Index, here 1.
        assertEquals(BoardType.Class, root[1].Type);
        assertEquals(1, root[1].Index);

        // A category is opened by passing its own name to the loader.
        Board[] life = new ClassBoardLoader("生活娛樂館").load();
        assertEquals(Arrays.asList("joke", "movie", "Food"), names(life));
        assertEquals(BoardType.Normal, life[0].Type);
        assertEquals("◎[笑話] 每天笑一笑", life[0].Description);
        // A board that carries no index gets -1.
        assertEquals(-1, life[2].Index);
    }

    @Test
    public void boardIndexListsHotBoards() throws Exception {
        List<BoardInfo> all = new BoardListFetcher().fetch();
        assertEquals("Gossiping", all.get(0).getName());
        // The hit count is kept as the page's string.
        assertEquals("8123", all.get(0).getHito());
        assertEquals(9, all.size());
        // A null name also loads a list; this one includes Tech_Job.
        assertTrue(names(new ClassBoardLoader(null).load()).contains("Tech_Job"));
    }
}
