/*
 * Helpers for chat tests that talk to a local TalkServer. startServer builds the server with 0 and
 * writes its getUrl value under the key talk into a temporary properties file. It then names that
 * file in the system property ServerList.SETTING and calls ServerList.initialize. waitFor polls a
 * condition for up to 15 seconds, running the Robolectric main looper before each check. Peer uses
 * both: its constructor connects a MoTalkClient and blocks in waitFor until onLogin sets loggedIn.
 */
package mong.moptt.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mong.moptt.ServerList;

import stubs.talk.TalkServer;

/** Starts the talk stand-in, points ServerList at it, and waits while the main looper runs. */
class TalkTestSupport {
    static TalkServer startServer() throws Exception {
        TalkServer server = new TalkServer(0);
        File list = File.createTempFile("servers", ".properties");
        try (FileWriter w = new FileWriter(list)) {
            w.write("talk=" + server.getUrl() + "\n");
        }
        System.setProperty(ServerList.SETTING, list.getPath());
        ServerList.initialize(null);
        return server;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15000 ms from the call; both a timeout and an interrupted sleep end in
        // fail below.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper before each check, so work posted there can
            // change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops the polling early but still reports a timeout instead of
                // returning normally.
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A logged-in client of the stand-in, as MoTalkService sets it up. */
    static class Peer implements MoTalkClient.MoTalkListener {
        final MoTalkClient client = new MoTalkClient(this);
        final List<ChatMessage> received = new ArrayList<>();
        /**
         * Volatile because onLogin may run on a thread other than the one polling in waitFor.
         */
        volatile boolean loggedIn;

        Peer(String name, String password) {
            client.setUsername(name);
            client.setPassword(password);
            client.setMode(1);
            client.connect();
            // The constructor returns only once logged in, or fails the test after 15 seconds.
            waitFor(name + " logged in", () -> loggedIn);
        }

        void close() {
            client.close();
            client.stopStoreThread();
        }

        /**
         * Messages are appended in the order the client delivers them, for tests to inspect.
         */
        @Override public void onReceived(ChatMessage message) { received.add(message); }
        @Override public void onAcked(ChatMessage message) { }
        @Override public void onConnecting() { }
        @Override public void onReconnecting() { }
        @Override public void onConnected() { }
        @Override public void onStatus(String message, int color, boolean sticky) { }
        @Override public void onLoginFailed(String reason) { }
        @Override public void onLogin() { loggedIn = true; }
        @Override public void onReconnectFailed() { }
        @Override public void onError(String message) { }
    }
}
