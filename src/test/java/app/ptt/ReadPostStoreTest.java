package app.ptt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostState;

/** Read marks: a post read is marked read in its board's list, again after the store reloads. */
@RunWith(RobolectricTestRunner.class)
public class ReadPostStoreTest {

    static Post post(String url) {
        Post p = new Post();
        p.URL = url;
        p.State = PostState.NonRead;
        return p;
    }

    @Test
    public void aPostReadIsMarkedReadInItsBoard() {
        ReadPostStore store = ReadPostStore.getInstance();
        store.markRead(post("Test/2"), "Test");
        store.markRead(post("https://www.ptt.cc/bbs/Test/M.1.A.html"), "Test");

        Post[] list = {post("Test/1"), post("Test/2"), post("Test/M.1.A")};
        store.applyReadStates(list, "Test");
        assertEquals(PostState.NonRead, list[0].State);
        assertEquals(PostState.Read, list[1].State);
        assertEquals(PostState.Read, list[2].State);

        // Without a category each post is looked up in the database; the store keeps working
        // after the database was opened and released by the calls before.
        Post[] again = {post("Test/2"), post("Test/3")};
        store.applyReadStates(again, null);
        assertEquals(PostState.Read, again[0].State);
        assertEquals(PostState.NonRead, again[1].State);
    }
}
