package app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.ansi.ThemeManager;
import app.connect.ConnectionConfig;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardListPageState;
import mong.moptt.ptt.ClientFactory;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostComment;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.PttClient2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.web.PttWebServer;

/** Guest mode (server 5) as the screens drive it: BrowseController over the stand-in web site. */
@RunWith(RobolectricTestRunner.class)
public class GuestModeTest {
    static PttWebServer server;
    BrowseController web;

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

    @Before
    public void login() {
        ThemeManager.from(RuntimeEnvironment.getApplication());
        web = (BrowseController) ClientFactory.createClient(1, 1);
        web.switchServer(5);
        assertNull(web.connect(ConnectionConfig.getDefault(), null));
        web.login(null, null, false, PttClient2.ReplyOptions.of(false));
    }

    private static List<String> names(Board[] boards) {
        return Arrays.stream(boards).map(b -> b.Name).collect(Collectors.toList());
    }

    @Test
    public void browseClassesAndAddAFavourite() throws Exception {
        Board[] classes = web.getClassBoards();
        assertEquals(Arrays.asList("綜合", "生活娛樂館", "運動"), names(classes));
        web.enterPage(mong.moptt.ptt.PageType.Class);
        web.enterBoard("生活娛樂館", classes[1].Index);
        ((BoardListPageState) web.getPageState()).BoardName = "生活娛樂館";
        Board[] boards = web.readBoardList();
        assertEquals(Arrays.asList("joke", "movie", "Food"), names(boards));
        assertFalse(boards[0].IsFavorite);

        web.addFavoriteBoard("joke", boards[0].Index);
        assertTrue(names(web.getFavorites()).contains("joke"));
    }

    @Test
    public void postListGoesToOlderPages() throws Exception {
        web.enterBoardByName("Gossiping");
        Post[] newest = web.fetchPostList("Gossiping");
        assertEquals(24, newest.length);
        assertEquals("捷運延長線今天通車", newest[0].Title);
        assertEquals(44, newest[0].ID);
        Post[] older = web.fetchPostList("Gossiping");
        assertEquals(20, older.length);
        assertEquals(20, older[0].ID);
        assertEquals(0, web.fetchPostList("Gossiping").length);
    }

    @Test
    public void readAPostWithItsComments() throws Exception {
        web.enterBoardByName("Gossiping");
        Post post = web.fetchPostList("Gossiping")[0];
        PostContentInline[] items = web.fetchPostContent("Gossiping", post, new PttClient2.FetchOptions());
        assertEquals("alice (Alice)", web.getPost().Author);
        List<PostComment> comments = Arrays.stream(items).filter(i -> i instanceof PostComment)
                .map(i -> (PostComment) i).collect(Collectors.toList());
        assertEquals(Arrays.asList("carol", "dave", "erin", "frank"),
                comments.stream().map(c -> c.Author).collect(Collectors.toList()));
    }

    @Test
    public void searchABoardByKeyword() throws Exception {
        assertTrue(web.searchPosts("Gossiping", "捷運", PostSearchType.Title, false));
        Post[] found = web.fetchPostList("Gossiping");
        assertEquals(1, found.length);
        assertEquals("alice", found[0].Author);
        assertFalse(web.searchPosts("Gossiping", "沒有這種標題", PostSearchType.Title, false));
        assertTrue(web.searchPosts("joke", "funny", PostSearchType.Author, false));
        assertEquals(2, web.fetchPostList("joke").length);
    }
}
