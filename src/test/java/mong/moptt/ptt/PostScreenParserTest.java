/*
 * Feeds fixed screen rows of a post to PostScreenParser and checks what it returns: header fields
 * from the top rows, the body as typed inline items, and the page and line numbers read from a
 * status row. The theme palette is set before parsing because the plain-text colour is taken from
 * it.
 */
package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.ansi.ThemeManager;

/** The reader screen of a post: header, text, comments, edit mark and status row. */
public class PostScreenParserTest {

    /**
     * Three header rows and a separator, then three body rows, an edit row and three comment rows.
     * The last comment begins with an address-like text, so that text must stay part of the
     * content.
     */
    static final String[] POST = {
            " 作者  alice (Alice)                                          看板  Test",
            " 標題  [問題] hello world",
            " 時間  Wed Dec 16 01:00:00 2026",
            "───────────────────────────────────────",
            "first line <b>",
            "",
            "--",
            "※ 編輯: alice (127.0.0.1 臺灣), 12/16/2026 01:05:00",
            "推 bob: nice post                                        12/16 01:10",
            "噓 carol:no                                              12/16 01:11",
            "→ dave: 127.0.0.1 is not a date                          12/16 01:12",
    };

    @Test
    public void readsHeaderTextCommentsAndEdit() {
        // the light theme's colours, which the app's screens load before a post is read
        ThemeManager.getInstance().altPalette = new int[] {0, 0, 0, 0, 0, 0, 0, 0xFF000000};
        PostScreenParser.Header h = PostScreenParser.parseHeader(Arrays.asList(POST));
        assertEquals("alice", h.author);
        assertEquals("Test", h.board);
        assertEquals("[問題] hello world", h.title);

        PostContentInline[] inlines = PostScreenParser.parse(Arrays.asList(POST));
        // Seven items: the three body rows ("first line <b>", the empty row and "--"), the edit
        // row and the three comment rows; the header rows and the separator produce none.
        assertEquals(7, inlines.length);
        assertEquals("first line <b>", ((PostText) inlines[0]).Text);
        // Html escapes the angle brackets, while Text keeps the row as written.
        assertEquals("first line &lt;b&gt;", ((PostText) inlines[0]).Html);
        assertEquals("the theme's text colour", 0xFF000000, ((PostText) inlines[0]).TextColor);
        // An empty row becomes a single space in Html rather than an empty string.
        assertEquals(" ", ((PostText) inlines[1]).Html);
        PostEdit edit = (PostEdit) inlines[3];
        assertEquals("alice", edit.Author);
        assertEquals("127.0.0.1 臺灣", edit.IP);
        PostComment push = (PostComment) inlines[4];
        assertEquals("推", push.CommentType);
        assertEquals("bob", push.Author);
        assertEquals("nice post", push.Content);
        assertEquals("12/16 01:10", push.Date);
        assertEquals("噓", ((PostComment) inlines[5]).CommentType);
        // The colon has no space after it here, yet the content is still "no".
        assertEquals("no", ((PostComment) inlines[5]).Content);
        assertEquals("127.0.0.1 is not a date", ((PostComment) inlines[6]).Content);
    }

    @Test
    public void readsStatusRow() {
        PostScreenParser.Status s = PostScreenParser.parseStatus("x\n  瀏覽 第 2/3 頁 ( 66%)  目前顯示: 第 23~44 行  (y)回應\n");
        assertEquals(2, s.page);
        assertEquals(23, s.firstLine);
        assertEquals(44, s.lastLine);
        assertTrue(!s.isLastPage());
        // "3/3" is the last page.
        assertTrue(PostScreenParser.parseStatus("瀏覽 第 3/3 頁 (100%)  目前顯示: 第 45~50 行").isLastPage());
    }
}
