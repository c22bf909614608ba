/*
 * Drives the private-message screens with Robolectric against a local talk server, with a second
 * user "bob" on the far side. setUp stores alice's session, creates MoTalkService and registers
 * its binder, so every screen that binds receives this one service, then waits for alice's login.
 * Each test opens screens through open, which also hands queued start intents to that service,
 * then acts on views and uses waitFor for results that arrive on other threads. Results are
 * checked in view adapters, in the intents the screens start, in the service's message store or in
 * the server's block list.
 */
package mong.moptt.chat;

import static mong.moptt.chat.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import mong.moptt.App;
import mong.moptt.NotificationTopic;
import mong.moptt.R;
import mong.moptt.SettingsExtKt;

import mong.moptt.EventBusWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.talk.TalkServer;

/**
 * The private-message jobs as a user does them, against the talk stand-in: the conversation list,
 * a conversation, user search, settings and the block list. The test plays the host: it runs
 * MoTalkService when the screens start and bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkScreensTest {
    TalkServer server;
    ServiceController<MoTalkService> service;
    TalkTestSupport.Peer bob;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = TalkTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        ChatClientBase.LoginSession session = new ChatClientBase.LoginSession();
        session.username = "alice";
        session.password = "alice-pw";
        session.mode = 1;
        // The session is saved before the service is created, since no call after create hands the
        // service any credentials before the login wait.
        App.getInstance().getPreferences().setMotalkSession(session);
        service = Robolectric.buildService(MoTalkService.class).create();
        // Registering the binder under MoTalkService's component makes every bindService from a
        // screen get this instance, so screens and assertions share service.get().client.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MoTalkService.class), service.get().onBind(null));
        waitFor("alice logged in", () -> service.get().client.isLoggedIn());
        // bob connects only after alice is logged in; his client sends to alice, and his received
        // list collects what alice sends him.
        bob = new TalkTestSupport.Peer("bob", "bob-pw");
    }

    @After
    public void tearDown() {
        // Peer first, then service, then server, so neither client is still connected when the
        // server closes.
        bob.close();
        service.destroy();
        server.close();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so any start or bind those callbacks make is
        // already queued when the loop below drains it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop ends on an empty queue
        // and a later open sees only its own screen's starts.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound services too; only a real start carries a session or an action
            if (started.getExtras() != null || started.getAction() != null) {
                // Start intents are delivered by hand to the running instance, with flags 0 and
                // start id 1.
                service.get().onStartCommand(started, 0, 1);
            }
        }
        // Idling the main looper runs posted work, such as bind callbacks and first loads, before
        // the caller reads any view.
        shadowOf(controller.get().getMainLooper()).idle();
        return controller.get();
    }

    Intent nextStarted(Activity from) {
        // Consumes the next activity start recorded for this activity, or returns null if there is
        // none.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void conversationListShowsUnreadConversations() {
        // The message is sent before any screen exists, so the list screen has to show a
        // conversation the service already holds. The sticky BadgeEvent reaching count 1 shows the
        // service has counted it as unread.
        bob.client.sendMessage("alice", "hi alice", null);
        waitFor("badge", () -> {
            MoTalkService.BadgeEvent badge = EventBusWrapper.getInstance().getStickyEvent(MoTalkService.BadgeEvent.class);
            return badge != null && badge.count == 1;
        });
        // The session extra makes open pass this intent to onStartCommand.
        Intent intent = new Intent(app, TalkListActivity.class).putExtra("session", MoTalkService.createSession("alice"));
        TalkListActivity list = open(TalkListActivity.class, intent);
        TalkListView view = list.findViewById(R.id.talkListView);
        waitFor("bob's conversation", () -> view.getAdapter().getCount() == 1);
        TalkEntry entry = (TalkEntry) view.getAdapter().getItem(0);
        assertEquals("bob", entry.name);
        assertEquals("hi alice", entry.lastMessage);
        assertEquals(1, entry.unreadCount);

        // A click on row 0 must start the conversation screen with "bob" as its "target" extra.
        view.performItemClick(null, 0, 0);
        assertEquals("bob", nextStarted(list).getStringExtra("target"));
    }

    @Test
    public void conversationSendsReceivesAndKeepsHistory() {
        TalkActivity talk = open(TalkActivity.class, TalkActivity.createIntent(app, "bob"));
        EditText input = talk.findViewById(R.id.messageInput);
        input.setText("hello bob");
        talk.findViewById(R.id.sendButton).performClick();
        // bob.received fills from the server on another thread, so the test waits instead of
        // reading it at once.
        waitFor("bob gets it", () -> bob.received.size() == 1);
        assertEquals("hello bob", bob.received.get(0).message);

        bob.client.sendMessage("alice", "hello alice", null);
        TalkView view = talk.findViewById(R.id.talkView);
        // The adapter holds both directions in order: alice's sent message at index 0, bob's reply
        // at index 1.
        waitFor("the reply", () -> view.getAdapter().getCount() == 2);
        assertEquals("hello alice", ((ChatMessage) view.getAdapter().getItem(1)).message);
        // the reply shown is marked read once the server acknowledges it
        waitFor("the reply marked read", () -> service.get().client.getStore().countUnread() == 0);

        // reopened, the conversation comes back from the store
        TalkActivity again = open(TalkActivity.class, TalkActivity.createIntent(app, "bob"));
        // No new message is sent after reopening, so a count of 2 can only come from stored
        // history.
        ListAdapter history = ((TalkView) again.findViewById(R.id.talkView)).getAdapter();
        waitFor("history", () -> history.getCount() == 2);
        assertEquals("hello bob", ((ChatMessage) history.getItem(0)).message);
    }

    @Test
    public void userSearchFindsAUserAndOpensTheConversation() {
        UserSearchActivity search = open(UserSearchActivity.class, new Intent(app, UserSearchActivity.class));
        EditText input = search.findViewById(R.id.searchInput);
        TextView status = search.findViewById(R.id.statusText);
        input.setText("nobody");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An unknown id leaves the status text set and no name shown.
        waitFor("not found", () -> status.getText().toString().equals("找不到用戶"));

        // The uppercase query must still show the id "bob", so the lookup does not depend on case.
        input.setText("BOB");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView name = search.findViewById(R.id.nameText);
        waitFor("bob found", () -> name.getText().toString().equals("bob"));
        search.findViewById(R.id.goChatButton).performClick();
        assertEquals("bob", nextStarted(search).getStringExtra("target"));
    }

    @Test
    public void settingsTurnMessageNotificationsOffAndOpenTheBlockList() {
        TalkSettingsActivity settings = open(TalkSettingsActivity.class, new Intent(app, TalkSettingsActivity.class));
        CheckedTextView check = settings.findViewById(R.id.messageCheck);
        assertTrue(check.isChecked());
        // The preference is asserted right after the click with no wait, so the toggle writes it
        // at once.
        check.performClick();
        assertFalse(SettingsExtKt.isTopicEnabled(App.getInstance().getPreferences(), NotificationTopic.Message));
        assertEquals(TalkBlocklistActivity.class.getName(), nextStartedAfterClick(settings).getComponent().getClassName());
    }

    Intent nextStartedAfterClick(TalkSettingsActivity settings) {
        // The handler is called directly with a null view, so it must work without the clicked
        // view.
        settings.OnBlocklistClicked(null);
        return nextStarted(settings);
    }

    @Test
    public void blockAndUnblockAUser() {
        TalkBlocklistActivity blocklist = open(TalkBlocklistActivity.class, new Intent(app, TalkBlocklistActivity.class));
        // originalBlocklist becomes non-null once the first sync with the server is done; the edit
        // is made only after that.
        waitFor("synced", () -> blocklist.originalBlocklist != null);
        ((EditText) blocklist.findViewById(R.id.blocklistInput)).setText("bob\n");
        // Position 0 triggers the save; the activity finishes once the server has stored the list,
        // which is why the test waits on isFinishing.
        blocklist.onItemClick2(null, 0);
        waitFor("saved", blocklist::isFinishing);
        assertTrue(server.blockedBy("alice").contains("bob"));

        TalkActivity talk = open(TalkActivity.class, TalkActivity.createIntent(app, "bob"));
        EditText input = talk.findViewById(R.id.messageInput);
        // With bob blocked, the conversation screen disables the message input.
        assertFalse(input.isEnabled());
        talk.openContextMenu(talk.findViewById(R.id.toolMenuImage));
        // the menu button offers "解除封鎖" (id 1) for a blocked user
        assertTrue(talk.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1)));
        // Unblocking goes through the server, so input becomes enabled only later, and the
        // server's list must then no longer hold bob.
        waitFor("unblocked", () -> input.isEnabled());
        assertFalse(server.blockedBy("alice").contains("bob"));
    }
}
