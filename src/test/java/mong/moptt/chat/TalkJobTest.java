/*
 * Runs the private-message job from the launcher start of MainActivity through to a reply on
 * screen. The test answers the login activity with a result, catches the MoTalkService start that
 * the login sends, and hosts that service itself: it starts the service and registers its binder
 * for bind requests. Screens are then opened with open(). It builds each activity from the intent
 * the previous screen started and passes any queued service starts to the same service instance. A
 * second client, bob, sends messages, and their effect is read through the main menu's badge, the
 * conversation list and the conversation.
 */
package mong.moptt.chat;

import static mong.moptt.chat.TalkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import mong.moptt.LaunchApp;
import mong.moptt.MainActivity;
import mong.moptt.R;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 26 from the app's start: log in to the BBS, open "個人訊息" from the main menu, find a user,
 * send a message and read the reply. The test plays the host of MoTalkService, which the login
 * starts and the screens bind.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkJobTest {
    Application app;
    ServiceController<MoTalkService> service;

    /** Starts an intent the app sent: the service's start goes to the service, the screen is run. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected screen before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent started;
        // Drains every queued start. Bind requests show up here too but carry no extras or action,
        // so only real starts are forwarded to the service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getExtras() != null || started.getAction() != null) {
                service.get().onStartCommand(started, 0, 1);
            }
        }
        return activity;
    }

    /** The unread count on a main-menu item, "" when none is shown. */
    static String badge(GridView menu, int item) {
        TextView badge = menu.getAdapter().getView(item, null, menu).findViewById(R.id.badge);
        // A hidden badge reads as an empty string, which the final wait relies on.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    static boolean hasText(View view, String text) {
        // A TextView is judged by its own text; any other view is searched through its children,
        // depth first.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void fromTheMainMenuFindAUserAndTalk() throws Exception {
        LaunchApp.startStandIns();
        app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The first activity MainActivity starts is the login screen, answered here as if the user
        // logged in to server 1.
        Intent login = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("server", 1).putExtra("username", "mopttuser").putExtra("password", "mopttpass"));

        // the BBS login starts the talk service with the user's session
        Intent[] start = {null};
        // Each poll takes one queued service start off the list and keeps it only if it targets
        // MoTalkService.
        waitFor("the talk service's start", () -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(MoTalkService.class.getName())) {
                start[0] = i;
            }
            return start[0] != null;
        });
        // The service is built with the captured intent and given the same intent through
        // onStartCommand, which passes it the user's session. Its binder is then registered so
        // that screens binding MoTalkService get this instance.
        service = Robolectric.buildService(MoTalkService.class, start[0]).create();
        service.get().onStartCommand(start[0], 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MoTalkService.class),
                new ComponentName(app, MoTalkService.class), service.get().onBind(null));
        waitFor("logged in to the talk server", () -> service.get().client.isLoggedIn());
        TalkTestSupport.Peer bob = new TalkTestSupport.Peer("bob", "bob-pw");

        CustomViewPager pager = main.findViewById(R.id.viewPager);
        GridView menu = ((BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter())
                .getMainMenuView().getGridView();
        int item = -1;
        // Keeps the index of the menu item that shows "個人訊息"; with no match it stays -1.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (hasText(menu.getAdapter().getView(i, null, menu), "個人訊息")) item = i;
        }
        // a message while the user is on the home screen: the menu item shows the unread count
        bob.client.sendMessage("mopttuser", "are you there?", null);
        // Copied into an effectively final local so the lambdas can use it.
        int talkItem = item;
        waitFor("the menu's unread badge", () -> badge(menu, talkItem).equals("1"));
        menu.performItemClick(null, item, item);
        TalkListActivity list = open(TalkListActivity.class, shadowOf(main).getNextStartedActivity());
        TalkListView conversations = list.findViewById(R.id.talkListView);
        waitFor("bob's unread conversation", () -> conversations.getAdapter().getCount() == 1
                && ((TalkEntry) conversations.getAdapter().getItem(0)).unreadCount == 1);

        // This click on the list starts the user search screen, which is opened next.
        list.onItemClick2(null, 1);
        UserSearchActivity search = open(UserSearchActivity.class, shadowOf(list).getNextStartedActivity());
        EditText name = search.findViewById(R.id.searchInput);
        name.setText("bob");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("bob found", () -> ((TextView) search.findViewById(R.id.nameText)).getText().toString().equals("bob"));
        search.findViewById(R.id.goChatButton).performClick();

        TalkActivity talk = open(TalkActivity.class, shadowOf(search).getNextStartedActivity());
        ((EditText) talk.findViewById(R.id.messageInput)).setText("hi bob");
        talk.findViewById(R.id.sendButton).performClick();
        waitFor("bob gets it", () -> bob.received.size() == 1);
        assertEquals("mopttuser", bob.received.get(0).target);
        bob.client.sendMessage("mopttuser", "hi there", null);
        TalkView view = talk.findViewById(R.id.talkView);
        // The three messages come in order: bob's first message, the sent "hi bob", and the reply.
        waitFor("the reply on screen", () -> view.getAdapter().getCount() == 3);
        assertEquals("are you there?", ((ChatMessage) view.getAdapter().getItem(0)).message);
        assertEquals("hi there", ((ChatMessage) view.getAdapter().getItem(2)).message);
        // read on screen: the menu's badge goes
        waitFor("no unread badge", () -> badge(menu, talkItem).isEmpty());
        bob.close();
        // Closed here because the class has no teardown method.
        service.destroy();
    }
}
