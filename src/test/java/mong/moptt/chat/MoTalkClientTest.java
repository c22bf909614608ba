/*
 * Runs two or three talk clients against a TalkServer and checks what the receiving client keeps.
 * Each Peer made through peer() is recorded in peers, so tearDown closes them all before the
 * server. Messages travel asynchronously, so every check waits with waitFor before asserting.
 */
package mong.moptt.chat;

import static mong.moptt.chat.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.talk.TalkServer;

/** The client's rules over the stand-in: delivery, unread counts, and a blocked user's messages. */
@RunWith(RobolectricTestRunner.class)
public class MoTalkClientTest {
    TalkServer server;
    final List<TalkTestSupport.Peer> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TalkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        for (TalkTestSupport.Peer peer : peers) peer.close();
        server.close();
    }

    TalkTestSupport.Peer peer(String name) {
        // Passwords are "pw-" plus the name, and the peer is recorded so it gets closed.
        TalkTestSupport.Peer peer = new TalkTestSupport.Peer(name, "pw-" + name);
        peers.add(peer);
        return peer;
    }

    @Test
    public void messageIsDeliveredCountedUnreadAndMarkedRead() {
        TalkTestSupport.Peer alice = peer("alice");
        TalkTestSupport.Peer bob = peer("bob");
        List<ChatMessage> acks = new ArrayList<>();
        // The ack callback receives the sent message; only the number of callbacks is checked.
        alice.client.sendMessage("bob", "hello", (error, msg) -> acks.add(msg));
        waitFor("bob receives", () -> bob.received.size() == 1);
        waitFor("alice's ack", () -> acks.size() == 1);

        ChatMessage got = bob.received.get(0);
        // On the receiving side, target holds the sender's name.
        assertEquals("alice", got.target);
        assertEquals("hello", got.message);
        assertEquals(1, bob.client.getStore().countUnread());
        assertEquals(1, bob.client.getStore().getTalkEntries()[0].unreadCount);

        boolean[] done = {false};
        // The callback sets done, which the wait below polls.
        bob.client.markRead("alice", () -> done[0] = true);
        waitFor("marked read", () -> done[0]);
        assertEquals(0, bob.client.getStore().countUnread());
        assertEquals(0, bob.client.getStore().getTalkEntries()[0].unreadCount);
    }

    @Test
    public void messagesOfABlockedUserAreDropped() {
        TalkTestSupport.Peer alice = peer("alice");
        TalkTestSupport.Peer carol = peer("carol");
        TalkTestSupport.Peer bob = peer("bob");
        boolean[] blocked = {false};
        // The block goes through bob's relation, and messages are only sent after the callback
        // confirms it.
        bob.client.getRelation().addAsync("alice", () -> blocked[0] = true);
        waitFor("alice blocked", () -> blocked[0]);

        alice.client.sendMessage("bob", "spam", null);
        carol.client.sendMessage("bob", "hi", null);
        // The wait covers carol's message alone; the assertions below show that alice's message
        // never reaches bob.
        waitFor("carol's message", () -> bob.received.size() == 1);

        assertEquals("carol", bob.received.get(0).target);
        assertEquals(1, bob.client.getStore().getTalkEntries().length);
        // Nothing from alice is stored, yet the server's history still has her message, so the
        // drop happens in bob's client.
        assertEquals(0, bob.client.getStore().queryMessages("alice", null, 20).length);
        assertTrue(server.history("alice", "bob").contains("alice: spam"));
    }
}
