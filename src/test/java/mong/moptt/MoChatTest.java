/*
 * Tests of the chat room screen under Robolectric: the board's channel opened from the post list's
 * chat button after the age gate, a board's "active since last checked" flag cleared once the
 * channel page reports entering that channel, and the login dialog's chat button. The class setup
 * writes a server list that names only a chat server. The board test then calls
 * LaunchApp.startStandIns, which sets the same setting to its own list and initialises ServerList
 * again before logging in through BbsJobsTest's helpers. Idling the main looper and polling with
 * waitFor let the app's background work finish before each check.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import io.realm.kotlin.types.RealmInstant;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;

import mong.moptt.chat.MoChatChannelStates;
import mong.moptt.chat.SharedRealmHolder;
import mong.moptt.ptt.Board;
import mong.moptt.view.BoardListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat room opened for a board (PostListActivity's chat button gives the board):
 * after the age gate MoChat opens the board's channel on the chat server named by the server list.
 */
@RunWith(RobolectricTestRunner.class)
public class MoChatTest {
    /**
     * Runs once before any test in this class, so the tests that never call startStandIns still
     * find a server list that names a chat server.
     */
    @BeforeClass
    public static void servers() throws Exception {
        // Nothing is started on the port this file names; the tests that rely only on this list
        // never wait for a page to load from it.
        File f = File.createTempFile("servers", ".properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write("moChat=http://127.0.0.1:18431\n");
        }
        System.setProperty(ServerList.SETTING, f.getPath());
        // Initialised only after the property is set, the same order startStandIns keeps.
        ServerList.initialize(null);
    }

    /** Presses the positive button of the dialog on top (the age gate). */
    private static void accept() {
        // Idling first lets a dialog that the activity's setup posted come up before
        // getLatestDialog reads it; a missing dialog fails the assertNotNull below.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // The click runs the dialog's listener, and the idle after it runs whatever that listener
        // posted to the main thread.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boardsChatButtonOpensTheBoardsChannel() throws Exception {
        LaunchApp.startStandIns();
        MainActivity main = BbsJobsTest.launch();
        BbsJobsTest.loggedIn(main);
        // the remote config names the boards that have a channel, as its server would
        Map<String, Object> config = new HashMap<>(DefaultsXmlParser.getDefaultsFromXml(main, R.xml.remote_config_defaults));
        // Only boards named in this comma-separated value get a chat channel, so Gossiping must be
        // listed for its chat button to be shown.
        config.put("mochat_channels", "C_Chat,Gossiping");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        // setDefaultsAsync completes off the calling thread, so the test polls until the new value
        // can be read instead of assuming it took effect on return.
        waitFor("the config", () -> FirebaseRemoteConfig.getInstance().getString("mochat_channels").contains("Gossiping"));
        BoardListView favourites = BbsJobsTest.pages(main).getFavoritesView().getListView();
        // Every favourites row that is a Board named Gossiping is clicked through the list's own
        // listener; if no row matches, nothing is clicked and follow fails after its 20-second
        // wait.
        for (int i = 0; i < favourites.getInputAdapter().getCount(); i++) {
            Object item = favourites.getInputAdapter().getItem(i);
            if (item instanceof Board && ((Board) item).Name.equals("Gossiping")) {
                favourites.getOnItemClickListener().onItemClick(favourites, null, i, i);
            }
        }
        PostListActivity board = PostScreensTest.follow(main, PostListActivity.class);
        View chatButton = board.findViewById(R.id.menu_chat_button);
        // isShown is true only when the button and every ancestor are visible, so this checks that
        // the config value really enabled it.
        assertTrue(chatButton.isShown());
        chatButton.performClick();
        MoChatActivity chat = PostScreensTest.follow(board, MoChatActivity.class);
        accept();
        // The address must start with the board's channel path and end in anonymous=, since no
        // Firebase user is signed in; loaded polls up to 500 times before failing.
        MoChatJobTest.loaded(chat.findViewById(R.id.webview),
                ServerList.getInstance().getMoChatServer() + "/chat/tag:ptt:Gossiping?appOrigin=moptt&anonymous=");
    }

    /** Whether the board's channel had activity after the user last checked it. */
    static boolean activeAfterChecked(String board) {
        // first().find() yields null when no state record exists for the board, which the return
        // below treats as not active.
        MoChatChannelStates state = SharedRealmHolder.INSTANCE.withRealm(realm -> realm
                .query(JvmClassMappingKt.getKotlinClass(MoChatChannelStates.class), "pttBoardName = $0", board).first().find());
        return state != null && state.isActiveAfterLastChecked();
    }

    /**
     * Polls up to 500 times, each with a 20 ms sleep and a main-looper idle, so about ten seconds
     * plus idle time, then asserts once more so a timeout fails with the given description.
     */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void enteringTheBoardsChannelMarksItsActivityChecked() throws Exception {
        // activity in the board's channel since the user's last check (as a chat push records it)
        long now = System.currentTimeMillis() / 1000;
        // Marks the board as checked an hour ago and active a minute ago; with now = 1000000 that
        // is lastCheckedAt 996400 and activeAt 999940, so the activity counts as newer than the
        // check.
        MoChatChannelStates.Companion.updateBoard("Test", s -> {
            s.setLastCheckedAt(RealmInstant.Companion.from(now - 3600, 0));
            s.setActiveAt(RealmInstant.Companion.from(now - 60, 0));
            // The Kotlin callback returns Unit, so the Java lambda must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // The stored state is awaited by polling rather than assumed written when updateBoard
        // returns.
        waitFor("new activity", () -> activeAfterChecked("Test"));

        // The board extra opens the board's channel, as the post list's chat button does in the
        // first test.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MoChatActivity.class).putExtra("board", "Test");
        MoChatActivity a = Robolectric.buildActivity(MoChatActivity.class, i).setup().get();
        accept();
        // the channel page tells the app it entered the board's channel
        Object page = shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("androidJsBridge");
        // Called reflectively, as the page's script would call the bridge; the channel's ptt:Test
        // tag is what ties it to the board Test.
        page.getClass().getMethod("postMessage", String.class).invoke(page,
                "{\"method\":\"onChannelEntered\",\"channel\":{\"id\":\"c1\",\"name\":\"Test\",\"tags\":[\"ptt:Test\"]}}");
        // Passes once the app has recorded the check, so activity is no longer newer than
        // lastCheckedAt.
        waitFor("activity checked", () -> !activeAfterChecked("Test"));
    }

    @Test
    public void loginDialogsChatButtonOpensTheChatRoom() {
        // Built with no intent, since only the chat button's outcome is checked.
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
        login.findViewById(R.id.chat_button).performClick();
        // Only the component the click asked for is checked; the chat screen itself is never
        // created here.
        assertEquals(MoChatActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
