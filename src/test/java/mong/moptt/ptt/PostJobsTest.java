/*
 * Starts the local BBS server on a generated data file and logs a PttPostClient in over telnet
 * before each test. The file holds one board, Test, with 25 posts. Each test ends by
 * disconnecting, stopping the server and deleting the file. fetchPostList reads the board one
 * screen at a time, each call going further back. The search tests enter a filtered view with
 * searchPosts and leave it with goBack, so each search starts from the whole board.
 */
package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ansi.ThemeManager;
import app.ansi.ValueHolder;
import app.connect.ConnectionConfig;
import app.connect.ConnectionKind;
import mong.moptt.HostApp;
import org.robolectric.annotation.Config;
import bbs.StandInBbs;

/**
 * The rules under the post screens that the stand-in's shipped data does not reach from the app's
 * start (mong.moptt.PostScreensTest runs the jobs): a board's list paged back to its first post,
 * and the search types (title, author, push count).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PostJobsTest {

    StandInBbs bbs;
    Path file;
    PttPostClient client;

    /**
     * Posts 1 to 25 are all by second except post 24, by mopttuser. Every fifth title carries
     * apple and post 7 is a Re: of post 5, so six titles match apple (5, 10, 15, 20, 25 and 7).
     * Only post 10 has recommend 30, and only post 25 has a comment.
     */
    static String data() {
        StringBuilder posts = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            String author = i == 24 ? "mopttuser" : "second";
            String title = i % 5 == 0 ? "[問題] apple " + i : i == 7 ? "Re: [問題] apple 5" : "[閒聊] post " + i;
            String comments = i == 25 ? "[\"推 bob: first comment                              12/15 10:00\"]" : "[]";
            // A comma goes before every post but the first, keeping the array valid JSON.
            posts.append(i > 1 ? "," : "").append("{\"author\":\"").append(author).append("\",\"date\":\"12/15\",\"title\":\"")
                    .append(title).append("\",\"recommend\":").append(i == 10 ? 30 : 0).append(",\"content\":\"line 1 of ").append(i)
                    .append("\\nline 2\",\"comments\":").append(comments).append(",\"aid\":\"1Post").append(i).append("\"}");
        }
        return "{\"users\":[{\"id\":\"mopttuser\",\"password\":\"mopttpass\",\"nickname\":\"測試者\",\"email\":\"me@mail.test\","
                + "\"mails\":[{\"author\":\"second\",\"date\":\"12/14\",\"title\":\"哈囉\",\"content\":\"你好\",\"comments\":[]}]},"
                + "{\"id\":\"second\",\"password\":\"secondpass\",\"nickname\":\"第二位\"},{\"id\":\"bob\",\"password\":\"b\"}],"
                + "\"boards\":[{\"name\":\"Test\",\"title\":\"測試板\",\"moderator\":\"sysop\",\"limits\":[\"發文限制: 登入次數 5 次以上\",\"推文限制: 無\"],"
                + "\"archive\":[{\"title\":\"精選文章\",\"author\":\"sysop\",\"date\":\"2024/01/01\",\"entries\":[{\"title\":\"好文一篇\",\"author\":\"alice\",\"date\":\"2024/01/02\",\"content\":\"精華內容\"}]},"
                + "{\"title\":\"板規\",\"author\":\"sysop\",\"date\":\"2024/01/01\",\"content\":\"請遵守板規\"}],"
                + "\"posts\":[" + posts + "]}],\"classes\":[],\"hot\":[]}";
    }

    @Before
    public void setUp() throws Exception {
        file = Files.createTempFile("bbs-posts", ".json");
        Files.write(file, data().getBytes(StandardCharsets.UTF_8));
        bbs = StandInBbs.start(file);
        System.setProperty(PttClient.TELNET_ADDRESS_PROPERTY, "127.0.0.1:" + bbs.getPort());
        // The screens load the theme's colours before anything is edited.
        ThemeManager.from(RuntimeEnvironment.getApplication());
        client = new PttPostClient();
        client.timeout = 5000;
        assertNull(client.connect(ConnectionConfig.create(1, ConnectionKind.ofPort(23)), null));
        assertNull(client.login("mopttuser", "mopttpass", false, PttClient2.CallbackWrapper.of(false)));
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect(true);
        bbs.close();
        System.clearProperty(PttClient.TELNET_ADDRESS_PROPERTY);
        Files.deleteIfExists(file);
    }

    @Test
    public void postListPagesBackToTheFirstPost() throws Exception {
        // The first call shows the newest 20 posts, 25 down to 6. The second pages back to the
        // remaining 5, ending at post 1. A third call, past the first post, returns an empty
        // array.
        Post[] first = client.fetchPostList("Test");
        assertEquals(20, first.length);
        assertEquals(25, first[0].ID);
        assertEquals(6, first[19].ID);
        Post[] second = client.fetchPostList("Test");
        assertEquals(5, second.length);
        assertEquals(1, second[4].ID);
        assertEquals(0, client.fetchPostList("Test").length);
    }

    @Test
    public void searchesByTitleAuthorAndPushCount() throws Exception {
        client.fetchPostList("Test");
        assertTrue(client.searchPosts("Test", "apple", PostSearchType.Title, false));
        // Six titles contain apple: posts 5, 10, 15, 20 and 25 plus the reply, post 7.
        assertEquals(6, client.fetchPostList("Test").length);
        // Leaves the search result so the next search runs over the whole board again.
        client.goBack();
        assertTrue(client.searchPosts("Test", "mopttuser", PostSearchType.Author, false));
        assertEquals("mopttuser", client.fetchPostList("Test")[0].Author);
        client.goBack();
        // A push search for 20 matches only post 10, the single post with recommend 30.
        assertTrue(client.searchPosts("Test", "20", PostSearchType.Push, false));
        assertEquals(1, client.fetchPostList("Test").length);
        client.goBack();
        // No title contains banana, so searchPosts returns false.
        assertFalse(client.searchPosts("Test", "banana", PostSearchType.Title, false));
    }
}
