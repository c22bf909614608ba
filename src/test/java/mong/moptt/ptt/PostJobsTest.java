package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
 * The post jobs through the BBS session (PttPostClient) against the stand-in BBS: post list,
 * reading, comments, mailbox, search, same title, archive, limits, new post, reply, edit, mail,
 * forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PostJobsTest {

    StandInBbs bbs;
    Path file;
    PttPostClient client;

    static String data() {
        StringBuilder posts = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            String author = i == 24 ? "mopttuser" : "second";
            String title = i % 5 == 0 ? "[問題] apple " + i : i == 7 ? "Re: [問題] apple 5" : "[閒聊] post " + i;
            String comments = i == 25 ? "[\"推 bob: first comment                              12/15 10:00\"]" : "[]";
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

    StandInBbs.BoardData board() {
        return bbs.getData().boards.get(0);
    }

    Post post(int id) {
        Post p = new Post();
        p.ID = id;
        return p;
    }

    static List<PostComment> comments(PostContentInline[] inlines) {
        List<PostComment> list = new ArrayList<>();
        for (PostContentInline i : inlines) {
            if (i instanceof PostComment) {
                list.add((PostComment) i);
            }
        }
        return list;
    }

    @Test
    public void postListPagesBackToTheFirstPost() throws Exception {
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
    public void readsAPostWithItsComments() throws Exception {
        client.fetchPostList("Test");
        PostContentInline[] inlines = client.fetchPostContent("Test", post(25), new PttClient2.FetchOptions());
        assertEquals("line 1 of 25", ((PostText) inlines[0]).Text);
        assertEquals("first comment", comments(inlines).get(0).Content);
    }

    @Test
    public void pushedCommentShowsOnThePost() throws Exception {
        client.fetchPostList("Test");
        client.fetchPostContent("Test", post(25), new PttClient2.FetchOptions());
        assertNull(client.request(CommentVoteType.Push, "讚喔", new ValueHolder()));
        List<PostComment> comments = comments(client.fetchPostContent("Test", post(25), new PttClient2.FetchOptions()));
        assertEquals(2, comments.size());
        assertEquals("推", comments.get(1).CommentType);
        assertEquals("mopttuser", comments.get(1).Author);
        assertEquals("讚喔", comments.get(1).Content);
    }

    @Test
    public void readsAMailFromTheMailbox() throws Exception {
        client.enterPage(PageType.MailList);
        Post[] mails = client.fetchPostList(null);
        assertEquals(1, mails.length);
        assertEquals("哈囉", mails[0].Title);
        assertEquals("你好", ((PostText) client.fetchPostContent(null, mails[0], new PttClient2.FetchOptions())[0]).Text);
    }

    @Test
    public void searchesByTitleAuthorAndPushCount() throws Exception {
        client.fetchPostList("Test");
        assertTrue(client.searchPosts("Test", "apple", PostSearchType.Title, false));
        assertEquals(6, client.fetchPostList("Test").length);
        client.goBack();
        assertTrue(client.searchPosts("Test", "mopttuser", PostSearchType.Author, false));
        assertEquals("mopttuser", client.fetchPostList("Test")[0].Author);
        client.goBack();
        assertTrue(client.searchPosts("Test", "20", PostSearchType.Push, false));
        assertEquals(1, client.fetchPostList("Test").length);
        client.goBack();
        assertFalse(client.searchPosts("Test", "banana", PostSearchType.Title, false));
    }

    @Test
    public void findsAPostByArticleId() throws Exception {
        client.fetchPostList("Test");
        ValueHolder error = new ValueHolder();
        Post p = client.findPostByAid("#1Post12", error);
        assertNull(error.value);
        assertEquals(12, p.ID);
    }

    @Test
    public void listsPostsOfTheSameTitle() throws Exception {
        client.fetchPostList("Test");
        client.searchSameTitle(5);
        Post[] posts = client.fetchPostList("Test");
        assertEquals(2, posts.length);
    }

    @Test
    public void entersTheArchiveFoldersAndReadsAnEntry() throws Exception {
        client.fetchBoard("Test");
        MarrowItem[] top = client.fetchPage("Test");
        assertEquals(2, top.length);
        assertEquals(PageType.Marrow, client.fetchItem(top[0]));
        MarrowItem[] inner = client.fetchPage("Test");
        assertEquals("好文一篇", inner[0].Title);
        assertEquals(PageType.Post, client.fetchItem(inner[0]));
        assertEquals("精華內容", ((PostText) client.fetchPostContent("Test", inner[0], new PttClient2.FetchOptions())[0]).Text);
    }

    @Test
    public void queriesTheBoardLimits() throws Exception {
        String[] limits = client.fetchPostRestrictions("Test");
        assertEquals(1, limits.length);
        assertEquals("發文限制: 登入次數 5 次以上", limits[0]);
    }

    EditingPost write(int type, int reply, String title, String receiver) throws Exception {
        PostEditPageState state = new PostEditPageState(type);
        state.Reply = reply;
        return client.enterPostEdit(state, title, receiver);
    }

    void send(EditingPost post, String text) throws Exception {
        post.storeContent(new SpannableStringBuilder(text));
        client.submitPost(post);
    }

    @Test
    public void newPostAppearsInTheList() throws Exception {
        client.fetchPostList("Test");
        EditingPost post = write(5, -1, null, null);
        post.Title = "[心得] 新文章";
        send(post, "內文第一行\n第二行");
        StandInBbs.PostData stored = board().posts.get(25);
        assertEquals("[心得] 新文章", stored.title);
        assertEquals("內文第一行\n第二行", stored.content);
        assertEquals(26, client.fetchPostList("Test")[0].ID);
    }

    @Test
    public void replyQuotesThePostAndIsPosted() throws Exception {
        client.fetchPostList("Test");
        EditingPost reply = write(17, 25, "[問題] apple 25", null);
        assertTrue(reply.getContent().toString().contains(": line 1 of 25"));
        send(reply, reply.getContent() + "\n我的回覆");
        StandInBbs.PostData stored = board().posts.get(25);
        assertEquals("Re: [問題] apple 25", stored.title);
        assertTrue(stored.content.endsWith("我的回覆"));
    }

    @Test
    public void editChangesTheOwnPost() throws Exception {
        client.fetchPostList("Test");
        EditingPost edit = write(9, 24, null, null);
        assertEquals("line 1 of 24\nline 2", edit.getContent().toString());
        send(edit, "改過的內容");
        assertEquals("改過的內容", board().posts.get(23).content);
        PostContentInline[] inlines = client.fetchPostContent("Test", post(24), new PttClient2.FetchOptions());
        assertEquals("改過的內容", ((PostText) inlines[0]).Text);
        assertEquals("mopttuser", ((PostEdit) inlines[inlines.length - 1]).Author);
    }

    @Test
    public void mailArrivesAndAMailIsAnswered() throws Exception {
        client.enterPage(PageType.MailList);
        client.fetchPostList(null);
        EditingPost mail = write(6, -1, null, "second");
        mail.Title = "午安";
        send(mail, "一起吃飯");
        StandInBbs.User second = bbs.getData().users.get(1);
        assertEquals("午安", second.mails.get(0).title);
        assertEquals("一起吃飯", second.mails.get(0).content);

        client.fetchPostList(null);
        EditingPost answer = write(18, 1, "哈囉", null);
        send(answer, answer.getContent() + "\n收到");
        assertEquals("Re: 哈囉", second.mails.get(1).title);
    }

    @Test
    public void forwardReachesAnAddressAndAMailbox() throws Exception {
        client.fetchPostList("Test");
        client.fetchPostContent("Test", post(25), new PttClient2.FetchOptions());
        client.forwardTo("friend@mail.test");
        assertEquals("friend@mail.test", bbs.getData().forwards.get(0).to);
        client.forwardTo("second");
        assertEquals("[轉寄] [問題] apple 25", bbs.getData().users.get(1).mails.get(0).title);
    }
}
