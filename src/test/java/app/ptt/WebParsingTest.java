/*
 * Checks the board-list and post parsers against a local web server loaded once per class from a
 * JSON fixture, whose URL sits in the moptt.web.site system property until all tests end.
 * PttBoardCrawler is checked for page counts and one index page's entries, PttWebClient for
 * turning those entries into posts, and WebPostParser for an article's header, its body parts and
 * a page that does not exist.
 */
package app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.ansi.ThemeManager;

import mong.moptt.ptt.PostComment;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostContentInline.InlineType;
import mong.moptt.ptt.PostEdit;
import mong.moptt.ptt.PostText;
import mong.moptt.ptt.PttClient2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.web.PttWebServer;

/** The rules of the site's HTML parsers, on pages of the stand-in web site. */
@RunWith(RobolectricTestRunner.class)
public class WebParsingTest {
    static PttWebServer server;

    @BeforeClass
    public static void startSite() throws Exception {
        // The URL is read back from the started server, so no fixed address is assumed.
        server = PttWebServer.load(Paths.get("stubs/server/data/ptt-web.json")).start(0);
        System.setProperty("moptt.web.site", server.getUrl());
    }

    @Before
    public void loadColours() {
        // Robolectric gives each test a fresh application, so the theme is rebuilt from it before
        // every test.
        ThemeManager.from(RuntimeEnvironment.getApplication());
    }

    @AfterClass
    public static void stopSite() {
        System.clearProperty("moptt.web.site");
        server.stop();
    }

    @Test
    public void previousPageLinkGivesThePageCount() throws Exception {
        // Both crawlers are built with page -1; after fetchPosts the fixture's Gossiping board
        // reports 3 pages and joke only 1.
        PttBoardCrawler newest = new PttBoardCrawler("Gossiping", -1);
        newest.fetchPosts();
        assertEquals(3, newest.getTotalPages());
        PttBoardCrawler only = new PttBoardCrawler("joke", -1);
        only.fetchPosts();
        assertEquals(1, only.getTotalPages());
    }

    @Test
    public void postEntriesNewestFirstWithDeletedRows() throws Exception {
        PttBoardCrawler first = new PttBoardCrawler("Gossiping", 1);
        first.fetchPosts();
        List<PostEntry> posts = first.getPosts();
        assertEquals(20, posts.size());
        PostEntry top = posts.get(0);
        assertEquals("[問卦] 第19個八卦", top.getTitle());
        assertEquals("user05", top.getAuthor());
        assertEquals("7", top.getRecommend());
        assertEquals("1/01", top.getDate());
        assertEquals("https://www.ptt.cc/bbs/Gossiping/M.1704078600.A.D08.html", top.getUrl());
        // Ids count down by one per row, deleted rows included: the top row is 20, and row 14 is
        // 20 - 14 = 6.
        assertEquals(20, top.postId);
        PostEntry deleted = posts.get(14);
        assertEquals("-", deleted.getAuthor());
        assertEquals("(本文已被刪除) [troll]", deleted.getTitle());
        assertEquals("0", deleted.getRecommend());
        assertNull(deleted.getUrl());
        assertEquals(6, deleted.postId);
        // An empty push-count span counts as no pushes.
        top.setRecommend("");
        // setRecommend changes the entry held in posts, so this step runs after every check on
        // top.
        assertEquals(0, new PttWebClient().parsePosts(posts, 1)[0].CommentCount);
    }

    @Test
    public void postTextLinksMailEditAndComments() throws Exception {
        PttClient2.FetchOptions options = new PttClient2.FetchOptions();
        WebPostParser parser = new WebPostParser("https://www.ptt.cc/bbs/Gossiping/M.1704107200.A.CC0.html", options);
        assertEquals("alice (Alice)", parser.getArticle().getAuthor());
        assertEquals("Re: [新聞] 捷運延長線今天通車", parser.getArticle().getBoard());
        // The page's time is read in the device's zone.
        assertEquals("01/01 19:06", new SimpleDateFormat("MM/dd HH:mm").format(parser.getArticle().getDate()));

        StringBuilder text = new StringBuilder();
        List<String> links = new ArrayList<>();
        List<PostComment> comments = new ArrayList<>();
        boolean edited = false;
        // Every item is cast to PostContentInline first; comments and edits are sorted out by
        // class and the rest by Type, with text items adding their Html and links their Text.
        for (Object o : parser.getContents()) {
            PostContentInline item = (PostContentInline) o;
            if (item instanceof PostComment) {
                comments.add((PostComment) item);
            } else if (item instanceof PostEdit) {
                // Each edit overwrites the flag, so only the last edit's author decides it.
                edited = "alice".equals(((PostEdit) item).Author);
            } else if (item.Type == InlineType.Link) {
                links.add(((PostText) item).Text);
            } else if (item.Type == InlineType.Text) {
                text.append(((PostText) item).Html);
            }
        }
        assertTrue(text.toString(), text.toString().contains("聯絡我：alice@mail.example 謝謝"));
        // The space before the link stays in the text, and the one after it too.
        assertTrue(text.toString(), text.toString().contains("新聞網址  有照片"));
        assertTrue(links.toString(), links.contains("https://news.example/mrt/2024"));
        // This link keeps its label before the address and the query string after it.
        assertTrue(links.toString(), links.contains("文章網址:https://www.ptt.cc/bbs/Gossiping/M.1704107200.A.CC0.html?from=moptt"));
        assertTrue(edited);
        assertEquals(4, comments.size());
        // Index 1 is the second of the four comments and is checked for its type, author and
        // content; index 2 carries an image address in Links.
        assertEquals("噓", comments.get(1).CommentType);
        assertEquals("dave", comments.get(1).Author);
        assertEquals("還是很擠", comments.get(1).Content);
        assertEquals("https://img.example/a.jpg", comments.get(2).Links[0]);
    }

    @Test
    public void missingPostIsNotFound() throws Exception {
        // The id is not in the fixture, and the parser reports this through isNotFound rather than
        // throwing.
        WebPostParser parser = new WebPostParser("https://www.ptt.cc/bbs/joke/M.1.A.001.html", new PttClient2.FetchOptions());
        assertTrue(parser.isNotFound());
    }
}
