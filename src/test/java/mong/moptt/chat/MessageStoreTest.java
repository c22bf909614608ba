/*
 * Checks the paging, unread counting and per-user conversation entries of MessageStore, using a
 * store built on the Robolectric application. Each test saves messages made by message(), with
 * times given in seconds, and compares the results through ids().
 */
package mong.moptt.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message store's rules: newest-first pages, unread counts, one entry per user. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    MessageStore store;

    @Before
    public void setUp() {
        store = new MessageStore(RuntimeEnvironment.getApplication(), 1, "Me");
    }

    /**
     * The message text is "m" followed by the id, so an entry's last message can be checked by id;
     * seconds are turned into milliseconds for the Date.
     */
    static ChatMessage message(String id, String target, boolean fromSelf, long seconds) {
        ChatMessage m = new ChatMessage();
        m.id = id;
        m.target = target;
        m.fromSelf = fromSelf;
        m.message = "m" + id;
        m.time = new Date(seconds * 1000);
        return m;
    }

    static String[] ids(ChatMessage[] messages) {
        String[] ids = new String[messages.length];
        for (int i = 0; i < ids.length; i++) ids[i] = messages[i].id;
        return ids;
    }

    @Test
    public void pagesComeNewestFirst() {
        store.saveMessage(message("a00001", "bob", false, 100));
        store.saveMessage(message("a00003", "bob", false, 300));
        store.saveMessage(message("a00002", "bob", true, 200));
        store.saveMessage(message("a00004", "carol", false, 400));

        // By time, bob's messages are a00003 (300), a00002 (200) and a00001 (100). A page of 2
        // gives the first two, and carol's message is left out.
        assertArrayEquals(new String[]{"a00003", "a00002"}, ids(store.queryMessages("bob", null, 2)));
        // With a00002 as the cursor, the next page holds only the messages older than it, which is
        // a00001.
        assertArrayEquals(new String[]{"a00001"}, ids(store.queryMessages("bob", "a00002", 2)));
    }

    @Test
    public void unreadCountsOnlyNewIncomingMessages() {
        store.saveMessage(message("b00001", "bob", false, 100));
        // This message is counted under bob's entry, so targets are matched regardless of case.
        store.saveMessage(message("b00002", "BOB", false, 200));
        store.saveMessage(message("b00003", "bob", true, 300));
        // Saving an id a second time returns false and adds nothing.
        assertFalse(store.saveMessage(message("b00001", "bob", false, 100)));
        store.saveMessage(message("b00004", "carol", false, 50));

        TalkEntry[] entries = store.loadTalkEntries();
        assertEquals(2, entries.length);
        assertEquals("bob", entries[0].name);
        assertEquals(2, entries[0].unreadCount);
        // The own message b00003 is the newest, so it becomes the last message even though it does
        // not count as unread.
        assertEquals("mb00003", entries[0].lastMessage);
        // The total of 3 is bob's 2 plus carol's 1.
        assertEquals(3, store.countUnread());

        store.markMessagesRead("bob", "b00002");
        // Only carol's message is left unread.
        assertEquals(1, store.countUnread());
        assertEquals(0, store.loadTalkEntries()[0].unreadCount);
    }
}
