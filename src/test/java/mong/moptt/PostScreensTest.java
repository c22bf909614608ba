package mong.moptt;

import static mong.moptt.BbsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bbs.StandInBbs;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.MarrowItem;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostState;
import mong.moptt.view.BoardListView;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.PostListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The post jobs from the app's start: MainActivity, the login dialog, a favourite board, its post
 * list and the screens it starts, against the stand-in BBS on a copy of its data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PostScreensTest {

    /**
     * This test's own BBS, not LaunchApp.bbs; assertions read its live data object.
     */
    StandInBbs bbs;
    /**
     * Set by logIn; stays null in tests that never log in, which stop checks before waiting on the
     * session.
     */
    MainActivity main;

    /**
     * JUnit runs this before every test, so each test starts on a fresh copy of the BBS data.
     */
    @Before
    public void startStandIns() throws Exception {
        // startStandIns already starts a BBS on its own copy; the one started below replaces it in
        // the app's settings, because startBbs sets the same two properties afterwards.
        LaunchApp.startStandIns();
        Path data = Files.createTempFile("bbs-posts", ".json");
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        startBbs(data);
    }

    /** Starts the stand-in BBS on a data file and points the app at it. */
    void startBbs(Path data) throws Exception {
        // Both transports point at the same port; tests that restart the BBS on other data call
        // this again so the app follows the new port.
        bbs = StandInBbs.start(data);
        System.setProperty("moptt.bbs.telnet", "127.0.0.1:" + bbs.getPort());
        System.setProperty("moptt.bbs.websocket", "ws://127.0.0.1:" + bbs.getPort() + "/bbs");
    }

    @After
    public void stop() throws Exception {
        // Closing the BBS first ends the app's connection, which the wait below then observes.
        bbs.close();
        // keyDelay is static, so it is reset here so a later test's relay does not start out
        // delayed.
        if (relay != null) {
            relay.close();
            keyDelay = 0;
        }
        // the app hears of the closed connection within this test, not while the next one starts
        if (main != null) {
            waitFor("the session closed", () -> !main.getSessionState().isConnected());
            // The sleep and the final idle let callbacks posted by the disconnect run before JUnit
            // moves on.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches MainActivity and logs in through the dialog it opens. */
    void logIn() throws Exception {
        // The same MAIN/LAUNCHER intent a launcher sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = c.get();
        // Registered so that follow can pause and stop MainActivity when a screen is opened from
        // it.
        controllers.put(main, c);
        // Idling lets MainActivity start its login dialog; the assertion below fails if something
        // else was started first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginDialog.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so the dialog sees the extras MainActivity gave it.
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.username)).setText("mopttuser");
        ((EditText) dialog.findViewById(R.id.password)).setText("mopttpass");
        // The login button sets the dialog's result, which is then handed to MainActivity as
        // onActivityResult would deliver it.
        dialog.findViewById(R.id.login_button).performClick();
        shadowOf(main).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        waitFor("the favourites", () -> favourites().getItem(0) instanceof Board);
    }

    BoardListView favouritesView() {
        // The pager's adapter wraps the BoardPagerAdapter in a looping adapter, so it is unwrapped
        // to reach the favourites page.
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        BoardPagerAdapter pages = (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
        return pages.getFavoritesView().getListView();
    }

    android.widget.ListAdapter favourites() {
        android.widget.ListAdapter a = favouritesView().getInputAdapter();
        // When the list has no input adapter yet, an empty ArrayAdapter (resource 0, never
        // inflated) is returned, so callers see a count of 0.
        return a == null ? new android.widget.ArrayAdapter<>(main, 0) : a;
    }

    /**
     * Static so that the static helpers can reach it; entries are never removed here, and an
     * activity not built through logIn or follow has no entry, so the lookup gives null.
     */
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Starts the activity the given one asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // a screen may start the next one from a worker's result: wait for it
        Intent started = null;
        // A screen may start the next one from a worker's result, so the wait is bounded by wall
        // time, 20 seconds, rather than by looper idles.
        long end = System.currentTimeMillis() + 20000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeked, not taken, so a match stays queued until it is drained below; when nothing
            // is queued the loop sleeps 50 ms.
            Intent next = shadowOf(from).peekNextStartedActivity();
            // An interrupt ends the wait early, and the assertion after the loop then fails.
            if (next == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            } else if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                started = next;
            } else {
                // An intent for another class, such as the home screen's notification permission
                // request, is taken off the queue so the next one can be examined.
                shadowOf(from).getNextStartedActivity();
            }
        }
        // Fails when nothing matching was asked for within 20 seconds.
        assertTrue(cls.getSimpleName() + " started", started != null);
        // the screen left behind is paused and stopped, as on a device
        ActivityController<? extends Activity> behind = controllers.get(from);
        // Only a registered screen is moved to paused and stopped; send and the back helpers later
        // restart it through the same controller.
        if (behind != null) {
            behind.pause().stop();
        }
        // setup runs create, start, post-create, resume and makes the window visible, as the
        // system would for a started screen.
        ActivityController<T> c = Robolectric.buildActivity(cls, started).setup();
        // what else was asked for meanwhile (the home screen's notification permission) is not followed
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
        // Registered so a later follow from this screen, or a restart after back, can reach its
        // controller.
        controllers.put(c.get(), c);
        return c.get();
    }

    /** Opens a favourite board by a tap, as a user does after login. */
    PostListActivity openBoard(String name) throws Exception {
        // Each call logs in anew, so a test may call openBoard only once per MainActivity.
        logIn();
        BoardListView list = favouritesView();
        // Every row that is a Board with this name is clicked; follow then takes the first
        // PostListActivity asked for.
        for (int i = 0; i < favourites().getCount(); i++) {
            Object item = favourites().getItem(i);
            if (item instanceof Board && ((Board) item).Name.equals(name)) {
                list.getOnItemClickListener().onItemClick(list, null, i, i);
            }
        }
        PostListActivity posts = follow(main, PostListActivity.class);
        waitFor("the posts of " + name, () -> titles(posts).size() > 0);
        return posts;
    }

    /** The posts listed, top to bottom (the adapter's progress row left out). */
    static List<Post> posts(PostListActivity activity) {
        // The post list's view holds a progress row besides the posts.
        PostListView view = activity.findViewById(R.id.content);
        List<Post> posts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // getItem on the progress row throws IndexOutOfBoundsException, which is swallowed so
            // that row is skipped; other non-Post rows are skipped by the type check.
            try {
                Object item = view.getAdapter().getItem(i);
                if (item instanceof Post) {
                    posts.add((Post) item);
                }
            } catch (IndexOutOfBoundsException progressRow) {
            }
        }
        return posts;
    }

    /**
     * Title holds the title without its bracketed category, as the assertions expect: the list
     * shows 今天天氣如何 for a stored title that begins with [問卦].
     */
    static List<String> titles(PostListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Post p : posts(activity)) {
            titles.add(p.Title);
        }
        return titles;
    }

    /**
     * Depth first, one line per TextView, so EditTexts are included and later text follows earlier
     * text in view order.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Taps a listed post and waits for its text. */
    static PostContentActivity openPost(PostListActivity list, String title, String text) throws Exception {
        // The first post with this title is opened (break), so for two posts of the same title it
        // is the upper one.
        PostListView view = list.findViewById(R.id.content);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item;
            try {
                item = view.getAdapter().getItem(i);
            } catch (IndexOutOfBoundsException progressRow) {
                continue;
            }
            if (item instanceof Post && ((Post) item).Title.equals(title)) {
                // Calls the activity's click handler directly rather than performing a click on a
                // row view.
                list.onItemClick(view, null, i, i);
                break;
            }
        }
        // With an empty text the wait ends as soon as the screen exists, since every string
        // contains the empty string; tests use that to leave a post before its text arrives.
        PostContentActivity post = follow(list, PostContentActivity.class);
        waitFor("the text of " + title, () -> texts(post.getWindow().getDecorView()).contains(text));
        return post;
    }

    /** Opens the editor a screen started and waits until the BBS's editor is entered. */
    static PostEditActivity editor(Activity from) throws Exception {
        PostEditActivity edit = follow(from, PostEditActivity.class);
        // edit.entered is polled so that the test only types once the BBS's editor is open.
        waitFor("the editor", () -> edit.entered);
        return edit;
    }

    /** Taps send and hands the editor's result back to the screen that started it. */
    static void send(Activity from, PostEditActivity edit) throws Exception {
        // Send finishes the editor only when the post is accepted; an editor that stays open fails
        // the wait.
        edit.findViewById(R.id.post_edit_send).performClick();
        waitFor("the post sent", edit::isFinishing);
        // The controller of the screen that started the editor; follow paused and stopped it, so
        // it has to be brought back.
        ActivityController<? extends Activity> back = controllers.get(from);
        // edit.getIntent() stands as the request the result answers, so the sending screen
        // receives its onActivityResult.
        shadowOf(from).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // restart, start, resume brings the stopped screen back as the system does when the editor
        // closes.
        back.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's dialogs come as both platform and AppCompat AlertDialogs; any other dialog type
     * fails the cast.
     */
    static void confirm() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog shown yet the text is empty, so waits on it keep polling.
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /**
     * Returns the live data object of the board, so posts and comments the app sends are visible
     * at once; null when the board is absent.
     */
    StandInBbs.BoardData gossiping() {
        for (StandInBbs.BoardData b : bbs.getData().boards) {
            if (b.name.equals("Gossiping")) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void opensAFavouriteBoardListsAndMarksItsPosts() throws Exception {
        // The two posts share a title, which is why the list holds the same title twice.
        PostListActivity posts = openBoard("Gossiping");
        assertEquals(List.of("今天天氣如何", "今天天氣如何"), titles(posts));
        // Board menu item 4, after which every listed post is expected to show as read.
        posts.onItemClick2(null, 4);
        waitFor("all marked read", () -> posts(posts).stream().allMatch(p -> p.State == PostState.Read));
        // Item 3 returns them all to unread.
        posts.onItemClick2(null, 3);
        waitFor("all marked unread", () -> posts(posts).stream().allMatch(p -> p.State == PostState.NonRead));
    }

    @Test
    public void readsAPostWithItsComments() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        String shown = texts(post.getWindow().getDecorView());
        assertTrue(shown, shown.contains("台北下雨了"));
        assertTrue(shown, shown.contains("台中大晴天"));
    }

    // Job 23: a post of a board's list bookmarked from its menu offers 移除收藏 when read again from the list
    @Test
    public void aPostReadFromItsBoardIsBookmarkedAndItsBookmarkRemoved() throws Exception {
        PostListActivity list = openBoard("Gossiping");
        PostContentActivity post = openPost(list, "今天天氣如何", "外面好像要下雨了");
        post.onItemClick2(null, 21);
        waitFor("the bookmark stored", () -> LaunchApp.rest.getBookmarks("mopttuser").size() == 1);
        // Back finishes the post; the list, stopped by follow, is restarted by hand before it
        // opens the post again.
        post.onBackPressed();
        controllers.get(list).restart().start().resume();
        PostContentActivity again = openPost(list, "今天天氣如何", "外面好像要下雨了");
        // The reopened post's menu must offer item 22, the removal, once the bookmark is known.
        waitFor("移除收藏 offered", () -> again.getMenuPopup().hasItem(22));
        again.onItemClick2(null, 22);
        waitFor("the bookmark removed", () -> LaunchApp.rest.getBookmarks("mopttuser").isEmpty());
    }

    @Test
    public void pushesACommentAndSeesItOnThePost() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        // Menu item 0 must be in the post's menu before it is chosen.
        assertTrue("推文 offered", post.getMenuPopup().hasItem(0));
        post.onItemClick2(null, 0);
        post.getReplyBox().setContent("我也覺得明天應該會放晴吧");
        // The reply box's confirm listener is called directly with no dialog; confirm() then
        // presses the positive button of the dialog it opens.
        post.getReplyBox().submitListener.onConfirm(null);
        confirm();
        waitFor("the comment on the post", () -> texts(post.getWindow().getDecorView()).contains("我也覺得"));
        // The pushed comment is expected last in the stored list, and its stored line starts with
        // the kind, the user and the text.
        List<String> stored = gossiping().posts.get(0).comments;
        String pushed = stored.get(stored.size() - 1);
        assertTrue(stored.toString(), pushed.startsWith("推 mopttuser: 我也覺得"));
        // its time, at the row's right, is shown as the comment's
        assertTrue(texts(post.getWindow().getDecorView()).contains(pushed.substring(pushed.length() - 11)));
    }

    @Test
    public void writesANewPostThatIsListed() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // Board menu item 0 opens the editor for a new post.
        posts.onItemClick2(null, 0);
        PostEditActivity edit = editor(posts);
        edit.titleInput.setText("[心得] 新的一篇");
        edit.contentInput.setText("第一行\n第二行");
        send(posts, edit);
        // The two posts in the data file come first, so the new one is stored at index 2.
        assertEquals("[心得] 新的一篇", gossiping().posts.get(2).title);
        assertEquals("第一行\n第二行", gossiping().posts.get(2).content);
        waitFor("the new post listed", () -> titles(posts).contains("新的一篇"));
    }

    @Test
    public void aClassListOpensItsRowsAfterAFavouriteAddedAndAPostWrittenFromIt() throws Exception {
        // The relay must be in place before logIn, since the app connects once at login; keyDelay
        // is still 0 here.
        relayBbs();
        logIn();
        BbsJobsTest.tapClass(main, "2Life");
        BoardListActivity life = follow(main, BoardListActivity.class);
        // The class 2Life lists three rows; Chat is a folder row and the other two are boards.
        waitFor("the class's boards", () -> BbsJobsTest.boards(life).equals(List.of("Chat", "Gossiping", "Beauty")));
        // the BBS answering late: after a favourite added, the folder row (the cursor on it) lists its own boards
        keyDelay = 150;
        // Context item 0 on row 2, which is Beauty in the list just checked, and which the wait
        // below expects to add Beauty to the first user's favourites.
        life.onContextItemSelected(BbsJobsTest.contextItem(0, null, 2));
        // loading must be off too, so the next tap is not made while the screen is still reading
        // the BBS.
        waitFor("Beauty added", () -> !life.loading && bbs.getData().users.get(0).favorites.contains("Beauty"));
        openFolderChat(life);
        // a post written on a board of the class: back on the class, the folder row still lists its boards
        BbsJobsTest.tapRow(life, 1);
        PostListActivity posts = follow(life, PostListActivity.class);
        waitFor("the posts", () -> titles(posts).size() > 0);
        posts.onItemClick2(null, 0);
        PostEditActivity edit = editor(posts);
        edit.titleInput.setText("[問題] 明天放假嗎");
        edit.contentInput.setText("一晚");
        send(posts, edit);
        waitFor("the new post listed", () -> titles(posts).contains("明天放假嗎"));
        posts.onBackPressed();
        controllers.get(life).restart().start().resume();
        openFolderChat(life);
    }

    /** Taps the class 2Life's folder row Chat, waits for its boards and goes back. */
    static void openFolderChat(BoardListActivity life) throws Exception {
        // Row 0 is the folder Chat, which opens another board list rather than a post list.
        BbsJobsTest.tapRow(life, 0);
        BoardListActivity chat = follow(life, BoardListActivity.class);
        waitFor("the folder's boards", () -> BbsJobsTest.boards(chat).equals(List.of("C_Chat", "C_Book")));
        chat.onBackPressed();
        controllers.get(life).restart().start().resume();
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // With no title set, sending is refused before anything reaches the BBS.
        posts.onItemClick2(null, 0);
        PostEditActivity edit = editor(posts);
        edit.contentInput.setText("只有內文");
        edit.findViewById(R.id.post_edit_send).performClick();
        assertEquals("請輸入標題", ShadowToast.getTextOfLatestToast());
        // The board still holds only the two posts from the data file.
        assertEquals(2, gossiping().posts.size());
    }

    @Test
    public void forwardsAPostToAnAddressAndAMailbox() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        // Post menu item 8 opens the forward dialog, whose address field is filled before the
        // dialog is confirmed.
        post.onItemClick2(null, 8);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forward_address)).setText("friend@mail.test");
        confirm();
        waitFor("the forward", () -> !bbs.getData().forwards.isEmpty());
        assertEquals("friend@mail.test", bbs.getData().forwards.get(0).to);
        // The first forward must be finished before the second starts, so the two never overlap on
        // the session.
        waitFor("the forward done", () -> !post.loading);
        post.onItemClick2(null, 8);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.forward_address)).setText("second");
        confirm();
        // The second user in the data file's list; mails stays null until the first mail arrives,
        // which the wait allows for.
        StandInBbs.User second = bbs.getData().users.get(1);
        waitFor("the mail to second", () -> second.mails != null && !second.mails.isEmpty());
        assertEquals("[轉寄] [問卦] 今天天氣如何", second.mails.get(0).title);
    }

    /** The mailbox from the main menu's item, as MainActivity opens it. */
    PostListActivity openMailbox() throws Exception {
        logIn();
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        BoardPagerAdapter pages = (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
        // Main menu item 2's own listener is called with no view, as a tap on it would.
        pages.getMainMenuView().items.get(2).onClickListener.onClick(null);
        PostListActivity mails = follow(main, PostListActivity.class);
        waitFor("the mails", () -> titles(mails).size() > 0);
        return mails;
    }

    @Test
    public void readsAMailFromTheMailbox() throws Exception {
        PostListActivity mails = openMailbox();
        assertEquals(List.of("哈囉"), titles(mails));
        openPost(mails, "哈囉", "週末一起去看球嗎");
    }

    @Test
    public void writesAMailThatArrives() throws Exception {
        PostListActivity mails = openMailbox();
        // Mailbox menu item 0 opens an editor with a receiver field besides the title and content.
        mails.onItemClick2(null, 0);
        PostEditActivity edit = editor(mails);
        edit.receiverInput.setText("second");
        edit.titleInput.setText("午安");
        edit.contentInput.setText("一起吃飯");
        send(mails, edit);
        StandInBbs.User second = bbs.getData().users.get(1);
        // The first stored mail of the receiver is the one just sent; the data file gives that
        // user none before.
        assertEquals("午安", second.mails.get(0).title);
        assertEquals("一起吃飯", second.mails.get(0).content);
    }

    @Test
    public void answersAMail() throws Exception {
        PostContentActivity mail = openPost(openMailbox(), "哈囉", "週末一起去看球嗎");
        // Item 1 answers the mail; the editor starts with the quoted text, and a line is appended
        // to it.
        mail.onItemClick2(null, 1);
        PostEditActivity edit = editor(mail);
        edit.contentInput.append("\n好啊");
        send(mail, edit);
        StandInBbs.User second = bbs.getData().users.get(1);
        // The answer keeps the original title with a Re: prefix.
        assertEquals("Re: 哈囉", second.mails.get(0).title);
    }

    @Test
    public void queriesTheBoardsLimits() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // Board menu item 6 shows the posting limits in a dialog, which is polled for the expected
        // line.
        posts.onItemClick2(null, 6);
        waitFor("the limits", () -> dialogText().contains("發文限制: 登入次數 5 次以上"));
    }

    @Test
    public void repliesToAPost() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        PostContentActivity post = openPost(posts, "今天天氣如何", "外面好像要下雨了");
        assertTrue("回應 offered", post.getMenuPopup().hasItem(1));
        post.onItemClick2(null, 1);
        PostEditActivity edit = editor(post);
        // The editor starts with a Re: title and the post's text quoted, each line led by ": ".
        assertEquals("Re: [問卦] 今天天氣如何", edit.titleInput.getText().toString());
        assertTrue(edit.contentInput.getText().toString(), edit.contentInput.getText().toString().contains(": 外面好像要下雨了"));
        edit.contentInput.append("\n晚點會放晴");
        edit.titleInput.setText("Re: [問卦] 晚點會放晴嗎");
        send(post, edit);
        // The reply is stored after the two original posts with the title as edited before
        // sending.
        StandInBbs.PostData reply = gossiping().posts.get(2);
        assertEquals("Re: [問卦] 晚點會放晴嗎", reply.title);
        assertTrue(reply.content, reply.content.endsWith("晚點會放晴"));
    }


    @Test
    public void editsAnOwnPost() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        // Post menu item 11 opens the editor on the post's own text, which the test user wrote.
        post.onItemClick2(null, 11);
        PostEditActivity edit = editor(post);
        assertTrue(edit.contentInput.getText().toString().startsWith("外面好像要下雨了？"));
        edit.contentInput.setText("改成晴天了");
        send(post, edit);
        assertEquals("改成晴天了", gossiping().posts.get(0).content);
        waitFor("the edited text shown", () -> texts(post.getWindow().getDecorView()).contains("改成晴天了"));
        assertFalse("the old text replaced", texts(post.getWindow().getDecorView()).contains("外面好像要下雨了"));
    }

    @Test
    public void entersTheArchiveAndReadsAnEntry() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // Board menu item 5 opens the archive's top list; tapping its first row opens a folder,
        // whose first row opens an entry.
        posts.onItemClick2(null, 5);
        MarrowActivity top = follow(posts, MarrowActivity.class);
        waitFor("the archive", () -> top.listView.getAdapter() != null && top.listView.getAdapter().getCount() >= 2);
        assertEquals("精選好文", ((MarrowItem) top.listView.getAdapter().getItem(0)).Title);
        top.onItemClick(top.listView, null, 0, 0);
        MarrowActivity folder = follow(top, MarrowActivity.class);
        waitFor("the folder", () -> folder.listView.getAdapter() != null && folder.listView.getAdapter().getCount() >= 1);
        folder.onItemClick(folder.listView, null, 0, 0);
        PostContentActivity entry = follow(folder, PostContentActivity.class);
        waitFor("the entry's text", () -> texts(entry.getWindow().getDecorView()).contains("精華區收錄的經典問卦"));
        // reloaded (重新整理): the entry again, not the board's post of its number
        waitFor("the entry read", () -> !entry.loading);
        // Item 2 reloads the entry; its text must still be the archive entry's.
        entry.onItemClick2(null, 2);
        waitFor("the entry reloaded", () -> !entry.loading);
        String shown = texts(entry.getWindow().getDecorView());
        assertTrue(shown, shown.contains("精華區收錄的經典問卦"));
        // backs in a row: each has left its page before the next screen checks where the session is
        entry.onBackPressed();
        folder.onBackPressed();
        top.onBackPressed();
        // Checked right after the backs, with no wait, so each screen must have left its page by
        // the time the next one resumes.
        assertEquals(PageType.PostList, posts.getSessionState().getPageType());
        waitFor("the board's list", () -> posts.getSessionState().getScreenText().contains("【板主:"));
    }

    // lists longer than one of the BBS's screens are read whole: the favourites, a class, and the favourites
    // read anew when one is removed from the class; the first screens (1027 and 1036 bytes) reach the app
    // in two parts, the first (1024 bytes) already with the footer
    @Test
    public void listsLongerThanAScreenAreReadWhole() throws Exception {
        StringBuilder boards = new StringBuilder();
        List<String> shelves = new ArrayList<>();
        // Builds 22 shelf boards, e.g. for i = 3 the name Shelf03 and the title 第03層書架, plus the
        // same names as a JSON list.
        for (int i = 1; i <= 22; i++) {
            shelves.add(String.format("\"Shelf%02d\"", i));
            boards.append(String.format("{\"name\": \"Shelf%02d\", \"category\": \"書架\", \"title\": \"第%02d層書架\"},", i, i));
        }
        Path data = Files.createTempFile("bbs-long", ".json");
        // The replacements match exact text of the data file: shelves go first in the board list,
        // after Gossiping and C_Chat in the favourites, and after Stock in the class list; text
        // that differs is left unchanged.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/bbs/bbs-data.json")), "UTF-8")
                .replace("\"boards\": [\n", "\"boards\": [" + boards + "\n")
                .replace("\"Gossiping\", \"C_Chat\"]", "\"Gossiping\", \"C_Chat\", " + String.join(", ", shelves) + "]")
                .replace("[\"Stock\"]", "[\"Stock\", " + String.join(", ", shelves) + "]").getBytes("UTF-8"));
        // The BBS from setup is closed and a new one started on the edited copy; no relay is used
        // here.
        bbs.close();
        startBbs(data);
        logIn();
        // 25 favourites: the 22 shelves plus 3 already in the file, more than one of the BBS's
        // screens.
        assertEquals(25, BbsJobsTest.names(favourites()).size());
        BbsJobsTest.tapClass(main, "4Finance");
        BoardListActivity finance = follow(main, BoardListActivity.class);
        waitFor("the class's boards", () -> !BbsJobsTest.boards(finance).isEmpty());
        // 23 boards in the class: Stock plus the 22 shelves.
        assertEquals(23, BbsJobsTest.boards(finance).size());
        // the last favourite removed there leaves the BBS's favourites; the one before keeps its heart
        finance.onContextItemSelected(BbsJobsTest.contextItem(1, null, 22));
        // Context item 1 on row 22, which is Shelf22 since row 0 is Stock, removes the last
        // favourite.
        waitFor("Shelf22 removed", () -> !finance.loading && !bbs.getData().users.get(0).favorites.contains("Shelf22"));
        assertEquals(List.of("♥", "從我的最愛移除"), BbsJobsTest.favouriteMarks(finance, 21));
    }

    @Test
    public void anEmptyArchiveTellsSoAndGoesBack() throws Exception {
        PostListActivity posts = openBoard("C_Chat");
        posts.onItemClick2(null, 5);
        MarrowActivity archive = follow(posts, MarrowActivity.class);
        waitFor("the message", () -> dialogText().contains("此分類尚無任何項目"));
        confirm();
        assertTrue(archive.isFinishing());
        waitFor("the board's list", () -> posts.getSessionState().getScreenText().contains("看板《C_Chat》"));
    }

    @Test
    public void listsALongArchiveFolderAndReadsItsEntries() throws Exception {
        // a folder of 45 entries before the archive's others: three of the BBS's screens of 20
        StringBuilder folder = new StringBuilder("{\"title\": \"器材\", \"entries\": [");
        // 45 entries numbered 1 to 45; each date's day is i % 28 + 1, so entry 28 gets 2024/02/01
        // and entry 45 gets 2024/02/18.
        for (int i = 1; i <= 45; i++) {
            folder.append(i > 1 ? "," : "").append(String.format(
                    "{\"title\": \"器材第%02d號\", \"author\": \"gear%02d\", \"date\": \"2024/02/%02d\", \"content\": \"第%02d號的評測%s\"}", i, i, i % 28 + 1, i,
                    i == 41 ? "\\n器材的目錄在\\nGossiping > 器材" : ""));
        }
        // Entry 41 gets two extra lines; the doubled backslashes give JSON escaped newlines. The
        // folder is inserted as the archive's first item.
        Path data = Files.createTempFile("bbs-archive", ".json");
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/bbs/bbs-data.json")), "UTF-8")
                .replace("\"archive\": [", "\"archive\": [" + folder + "]},").getBytes("UTF-8"));
        bbs.close();
        startBbs(data);
        // The relay reads bbs.getPort(), so it must follow startBbs to reach the new BBS.
        relayBbs();
        PostListActivity posts = openBoard("Gossiping");
        posts.onItemClick2(null, 5);
        MarrowActivity top = follow(posts, MarrowActivity.class);
        waitFor("the archive", () -> top.listView.getAdapter() != null && top.listView.getAdapter().getCount() >= 3);
        top.onItemClick(top.listView, null, 0, 0);
        MarrowActivity gear = follow(top, MarrowActivity.class);
        // The first screen of the folder holds 20 entries.
        waitFor("the first screen", () -> gear.listView.getAdapter() != null && gear.listView.getAdapter().getCount() >= 20);

        // from here on the BBS answers late: the entry on the cursor's row opens, on entering and tapped again at once after back
        keyDelay = 150;
        // Position 0 opens entry 1; position 1 opens entry 2, which is left at once and tapped
        // again.
        gear.onItemClick(gear.listView, null, 0, 0);
        readArchiveEntry(gear, 1);
        // The leave helper returns without waiting for the folder to settle, so the second tap
        // lands while the BBS is still answering.
        gear.onItemClick(gear.listView, null, 1, 1);
        leaveArchiveEntry(gear, 2);
        gear.onItemClick(gear.listView, null, 1, 1);
        readArchiveEntry(gear, 2);

        // an entry of the first screen, tapped while the list still scrolls to its end: the entry is read
        gear.onItemClick(gear.listView, null, 1, 1);
        // The wait ends once the entry's screen is asked for but not yet built, and the scroll
        // below arrives in that gap.
        waitFor("the entry opened", () -> shadowOf(gear).peekNextStartedActivity() != null);
        // First visible 12, 8 visible, 20 in all, so the list is at its end, which is what
        // triggers reading the next screen.
        gear.onScroll(gear.listView, 12, 8, 20);
        readArchiveEntry(gear, 2);

        // scrolled to the end, the entries after each screen follow, each once, in order, with its own details
        gear.onScroll(gear.listView, 12, 8, 20);
        // 40 rows means the second screen of 20 has been appended.
        waitFor("the second screen", () -> gear.listView.getAdapter().getCount() >= 40);
        // an entry of the first screen read after the second was listed, the list scrolled on at once after back
        gear.onItemClick(gear.listView, null, 2, 2);
        leaveArchiveEntry(gear, 3);
        // 32 + 8 = 40, the end again, which reads the last 5 entries to reach 45.
        gear.onScroll(gear.listView, 32, 8, 40);
        waitFor("the third screen", () -> gear.listView.getAdapter().getCount() >= 45);
        // Each row must carry its own number, title, author and date, e.g. row 0 gives 1 器材第01號
        // gear01 2024/02/02.
        for (int i = 0; i < 45; i++) {
            MarrowItem item = (MarrowItem) gear.listView.getAdapter().getItem(i);
            assertEquals(String.format("%d 器材第%02d號 gear%02d 2024/02/%02d", i + 1, i + 1, i + 1, (i + 1) % 28 + 1),
                    item.ID + " " + item.Title + " " + item.Author + " " + item.ShortDateString);
        }
        // Exactly 45 rows means no screen was appended twice.
        assertEquals(45, gear.listView.getAdapter().getCount());
        // an entry whose text holds a line like the folder's path opens as soon as the others
        long tapped = System.currentTimeMillis();
        // Position 40 is entry 41, the one whose text holds the extra lines; it must open within 5
        // seconds.
        gear.onItemClick(gear.listView, null, 40, 40);
        readArchiveEntry(gear, 41);
        assertTrue(System.currentTimeMillis() - tapped < 5000);
        // back on the archive's top, the folder tapped again lists its own entries
        gear.onBackPressed();
        // The folder screen was finished by back; the top list, stopped by follow, is restarted
        // before the folder is opened anew.
        controllers.get(top).restart().start().resume();
        top.onItemClick(top.listView, null, 0, 0);
        MarrowActivity again = follow(top, MarrowActivity.class);
        waitFor("the folder again", () -> again.listView.getAdapter() != null && again.listView.getAdapter().getCount() >= 20);
        // The reopened folder starts again at its own first entry.
        assertEquals("器材第01號", ((MarrowItem) again.listView.getAdapter().getItem(0)).Title);
    }

    /** Follows the entry numbered n that a folder opened, reads its text and goes back to the folder, settled. */
    static void readArchiveEntry(MarrowActivity folder, int n) throws Exception {
        leaveArchiveEntry(folder, n);
        // Settled means not loading and the session's screen shows the archive's header text
        // again.
        waitFor("the folder", () -> !folder.loading && folder.getSessionState().getScreenText().contains("【看板精華區】"));
    }

    /** Follows the entry numbered n that a folder opened, reads its text and goes back at once, the folder resumed. */
    static void leaveArchiveEntry(MarrowActivity folder, int n) throws Exception {
        // Entry n's text contains its two-digit number, e.g. n = 2 looks for 第02號的評測.
        PostContentActivity entry = follow(folder, PostContentActivity.class);
        waitFor("the entry's text", () -> texts(entry.getWindow().getDecorView()).contains(String.format("第%02d號的評測", n)));
        entry.onBackPressed();
        // The folder is restarted as soon as back is called, without waiting for the BBS.
        controllers.get(folder).restart().start().resume();
    }

    /** Keys reach the BBS this many ms late, through the relay that relayBbs puts before it. */
    static volatile int keyDelay;
    /**
     * Open only in tests that call relayBbs; stop closes it, which ends its accept thread.
     */
    ServerSocket relay;

    /** Points the app at a TCP relay to the stand-in BBS that passes the app's bytes on keyDelay ms late. */
    void relayBbs() throws IOException {
        // Port 0 picks a free port; it listens only on loopback with a backlog of 50.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = bbs.getPort();
        // Each accepted app connection gets its own new socket to the BBS and two pump threads,
        // one per direction.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket app = relay.accept();
                    Socket to = new Socket(InetAddress.getLoopbackAddress(), port);
                    // Only the app-to-BBS direction is delayed; the BBS's answers pass straight
                    // back.
                    pump(app, to, true);
                    pump(to, app, false);
                }
            } catch (IOException closed) {
            }
        });
        // Daemon threads do not keep the JVM alive; the accept loop ends when the closed relay
        // socket throws.
        accept.setDaemon(true);
        accept.start();
        // Both settings name the relay's port; bytes are passed on unchanged, so either transport
        // reaches the BBS through it.
        System.setProperty("moptt.bbs.telnet", "127.0.0.1:" + relay.getLocalPort());
        System.setProperty("moptt.bbs.websocket", "ws://127.0.0.1:" + relay.getLocalPort() + "/bbs");
    }

    /**
     * Copies bytes from one socket to the other on a daemon thread until either side ends.
     */
    static void pump(Socket from, Socket to, boolean late) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                // read returns -1 at end of stream, which ends the loop; a chunk can be up to 4096
                // bytes.
                for (int n; (n = from.getInputStream().read(b)) > 0; ) {
                    // keyDelay is read for each chunk, so a test's new value takes effect on the
                    // next bytes sent.
                    Thread.sleep(late ? keyDelay : 0);
                    to.getOutputStream().write(b, 0, n);
                }
            } catch (Exception closed) {
            }
            // Both sockets are closed when one side ends, so the opposite pump's read fails and
            // that thread ends too.
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Chooses an item of a listed post's long-press menu. */
    static void longPressItem(PostListActivity posts, String author, int item) {
        PostListView view = posts.findViewById(R.id.content);
        // Stays -1 when no listed post has this author; the loop stops at the first match.
        int position = -1;
        for (int i = 0; i < view.getAdapter().getCount() && position < 0; i++) {
            try {
                Object p = view.getAdapter().getItem(i);
                if (p instanceof Post && ((Post) p).Author.equals(author)) {
                    position = i;
                }
            } catch (IndexOutOfBoundsException progressRow) {
            }
        }
        final int row = position;
        // The menu item is given the row's AdapterContextMenuInfo, since the activity reads the
        // long-pressed row from it.
        posts.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(view, row, row);
            }
        });
    }

    @Test
    public void listsThePostsOfTheSameTitle() throws Exception {
        relayBbs();
        PostListActivity posts = openBoard("Gossiping");
        // the BBS answering late: a post left before its text shows, the list kept; the thread is listed from it
        keyDelay = 150;
        // The empty text makes openPost return before the post's text shows, so the post is left
        // while the delayed BBS still answers.
        BbsJobsTest.back(posts, openPost(posts, "今天天氣如何", ""));
        controllers.get(posts).restart().start().resume();
        // a post read, then reloaded (重新整理) and left at once
        PostContentActivity read = openPost(posts, "今天天氣如何", "外面好像要下雨了");
        waitFor("the post read", () -> !read.loading);
        // Item 2 reloads the post, and the post is left right after.
        read.onItemClick2(null, 2);
        BbsJobsTest.back(posts, read);
        controllers.get(posts).restart().start().resume();
        // Long-press item 0 on second's post lists the posts of the same title.
        longPressItem(posts, "second", 0);
        SameTitlePostListActivity same = follow(posts, SameTitlePostListActivity.class);
        // Both posts share the title, so the thread lists two.
        waitFor("the thread", () -> titles(same).size() == 2);
        // a post of it opened, its screen and the thread's left at once; the thread is listed again
        PostContentActivity post = openPost(same, "今天天氣如何", "");
        BbsJobsTest.back(same, post);
        controllers.get(same).restart().start().resume();
        BbsJobsTest.back(posts, same);
        controllers.get(posts).restart().start().resume();
        longPressItem(posts, "second", 0);
        SameTitlePostListActivity again = follow(posts, SameTitlePostListActivity.class);
        waitFor("the thread again", () -> titles(again).size() == 2);
    }

    @Test
    public void showsTheAuthorsInfo() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        longPressItem(posts, "second", 3);
        UserInfoActivity info = follow(posts, UserInfoActivity.class);
        assertEquals("second", ((TextView) info.findViewById(R.id.ui_id_user_info_header_id_label)).getText().toString());
        ListView rows = info.findViewById(R.id.ui_id_user_info_list_view);
        assertEquals("20 Ptt幣", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.ui_id_table_cell_display_item_value_label)).getText().toString());
        assertEquals("不在站上", ((TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.ui_id_table_cell_display_item_value_label)).getText().toString());
    }

    @Test
    public void afterTheInfoOfAnAuthorWithoutAccountTheNextAuthorsInfoIsRight() throws Exception {
        // Added to the SYSOP board's live data before the board is opened, so the list shows it.
        StandInBbs.PostData own = new StandInBbs.PostData();
        own.author = "mopttuser";
        own.date = "12/02";
        own.title = "[建議] 開一個新板";
        own.aid = "1SysopA02";
        // get() fails the test if the data has no SYSOP board.
        bbs.getData().boards.stream().filter(b -> b.name.equals("SYSOP")).findFirst().get().posts.add(own);
        PostListActivity posts = openBoard("SYSOP");
        longPressItem(posts, "sysop", 3);
        // The query for sysop must finish without starting an info screen before the next author's
        // info is asked for.
        waitFor("the query over", () -> posts.currentTask == null);
        assertEquals(null, shadowOf(posts).peekNextStartedActivity());
        longPressItem(posts, "mopttuser", 3);
        UserInfoActivity info = follow(posts, UserInfoActivity.class);
        assertEquals("mopttuser", ((TextView) info.findViewById(R.id.ui_id_user_info_header_id_label)).getText().toString());
    }

    @Test
    public void deletesAnOwnPost() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // Long-press item 2 deletes the test user's own post after the confirm dialog.
        longPressItem(posts, "mopttuser", 2);
        confirm();
        // Only second's post remains.
        waitFor("the post deleted", () -> gossiping().posts.size() == 1);
        assertEquals("second", gossiping().posts.get(0).author);
    }
    @Test
    public void searchesTheBoardByTitle() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // Board menu item 1 first opens the search box; chosen again once the box has text, it
        // starts the search.
        posts.onItemClick2(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) posts.findViewById(R.id.searchView).findViewById(2131362326)).setText("天氣");
        // Two posts have 天氣 in their title.
        posts.onItemClick2(null, 1);
        SearchPostListActivity found = follow(posts, SearchPostListActivity.class);
        waitFor("the posts found", () -> titles(found).size() == 2);
    }


    static List<String> suggestions(PostListActivity posts) {
        ListView list = posts.findViewById(R.id.searchView).findViewById(2131362344);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return shown;
    }

    @Test
    public void theSearchBoxShowsTrendingKeywordsAndSuggestionsFromTheServer() throws Exception {
        // another user searched the board before
        mong.moptt.service.MoPttService.getInstance().reportSearchInBackground("Gossiping", mong.moptt.ptt.PostSearchType.Title, "颱風", 1);
        PostListActivity posts = openBoard("Gossiping");
        posts.onItemClick2(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) posts.findViewById(R.id.searchView).findViewById(2131362326)).setText("天氣");
        posts.onItemClick2(null, 1);
        follow(posts, SearchPostListActivity.class);
        // Two reports: the one made before the board was opened and the search just done.
        waitFor("the search reported", () -> LaunchApp.rest.searchCount("Gossiping") == 2);
        // back on the board, its search box again
        controllers.get(posts).restart().start().resume();
        posts.onItemClick2(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        EditText box = posts.findViewById(R.id.searchView).findViewById(2131362326);
        // An empty box lists the trending keywords, which must include both searched words.
        box.setText("");
        waitFor("the trending keywords", () -> suggestions(posts).containsAll(List.of("天氣", "颱風")));
        box.setText("天");
        Thread.sleep(300); // the box searches once typing has paused
        // The box waits for typing to pause, so 300 ms pass both in real time and on the main
        // looper before suggestions are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor("the suggestions", () -> suggestions(posts).equals(List.of("天氣")));
    }

    @Test
    public void copiesTheArticleIdAndSharesTheLink() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // Post menu item 13 copies the post's article ID, with its leading #, to the clipboard.
        post.onItemClick2(null, 13);
        waitFor("the AID copied", () -> clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals("#1GossipA1"));
        // Item 10 shares; the share may come wrapped in a chooser, which is unwrapped before its
        // action is checked.
        post.onItemClick2(null, 10);
        waitFor("the share sheet", () -> shadowOf(post).peekNextStartedActivity() != null);
        Intent share = shadowOf(post).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // the app's share address of the post's web page .../bbs/Gossiping/M.1GossipA1.A.html
        assertTrue(text, text.endsWith("/Gossiping.M.1GossipA1.A"));
    }

    static TextView textViewWith(View v, String text) {
        // Depth first, returning the first TextView whose text contains the given text; null when
        // none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = textViewWith(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void changesThePostsFontSize() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        // Post menu item 5 opens the font size dialog; the bar is set to its maximum before
        // confirming.
        post.onItemClick2(null, 5);
        android.widget.SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.fontSizeRange);
        bar.setProgress(bar.getMax());
        confirm();
        float size = App.getInstance().getPreferences().getPostContentFontSize();
        // The stored size is in scaled pixels, so it is multiplied by scaledDensity: a size of 20
        // at a scaledDensity of 2 compares against 40 px.
        float scaled = size * post.getResources().getDisplayMetrics().scaledDensity;
        waitFor("the text in the new size", () -> textViewWith(post.getWindow().getDecorView(), "外面好像要下雨了").getTextSize() == scaled);
        // the smallest size kept when the dialog is confirmed unchanged
        post.onItemClick2(null, 5);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.fontSizeRange)).setProgress(0);
        // The minimum is saved first, then the dialog is confirmed with the bar untouched; the
        // delta of 0 requires the exact same value.
        confirm();
        float min = App.getInstance().getPreferences().getPostContentFontSize();
        post.onItemClick2(null, 5);
        confirm();
        assertEquals(min, App.getInstance().getPreferences().getPostContentFontSize(), 0);
    }

    @Test
    public void opensAPostByItsArticleId() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // Board menu item 7 asks for an article ID; an unknown one shows a message, which the
        // second confirm dismisses.
        posts.onItemClick2(null, 7);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.aidEditText)).setText("#1NoSuchA9");
        confirm();
        waitFor("the message", () -> dialogText().contains("找不到這個文章代碼"));
        confirm();
        posts.onItemClick2(null, 7);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.aidEditText)).setText("#1GossipA2");
        confirm();
        PostContentActivity post = follow(posts, PostContentActivity.class);
        waitFor("the post of the AID", () -> texts(post.getWindow().getDecorView()).contains("我這邊也在下雨"));
    }

    @Test
    public void refreshShowsAPostWrittenMeanwhile() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        // another user posts on the BBS while the list is open
        StandInBbs.PostData other = new StandInBbs.PostData();
        other.author = "second";
        other.date = "12/16";
        other.title = "[新聞] 颱風來了";
        other.content = "明天放假";
        other.aid = "1GossipA3";
        synchronized (bbs) {
            gossiping().posts.add(other);
        }
        // the refresh icon of the closed app bar
        View refresh = posts.getMenuPopup().getIconButton(2);
        // Icon button 2 must be visible while the menu is closed before it is clicked.
        assertTrue("the closed bar shows its icons", refresh.isShown() && !posts.getMenuPopup().isMenuOpen());
        refresh.performClick();
        waitFor("the new post after the refresh", () -> titles(posts).contains("颱風來了"));
    }

    static String fullPageText(PostContentActivity post) {
        try {
            // contentInlines is a private field of the full page box, so it is read by reflection
            // and compared through its toString.
            java.lang.reflect.Field rows = post.fullBox.getClass().getDeclaredField("contentInlines");
            rows.setAccessible(true);
            return rows.get(post.fullBox).toString();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void readsAPostInFullPageMode() throws Exception {
        PostContentActivity post = openPost(openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        // Post menu item 17 enters full page mode; item 16 leaves it.
        post.onItemClick2(null, 17);
        // the full page's web view gets the post's rows as the BBS draws them
        waitFor("the full page", () -> post.fullBox != null && post.fullBox.getVisibility() == View.VISIBLE
                && fullPageText(post).contains("外面好像要下雨了") && fullPageText(post).contains("推 second: 台北下雨了"));
        // the page the rows are appended to: the template asset with its functions and the theme's colours
        String page = shadowOf((android.webkit.WebView) post.fullBox.findViewById(R.id.content_view)).getLastLoadDataWithBaseURL().data;
        // The loaded template must contain the append function, and its colour placeholder must
        // have been replaced.
        assertTrue(page, page.contains("function appendContent(") && !page.contains("{_backgroundColor_}"));
        post.onItemClick2(null, 16);
        waitFor("the normal page", () -> post.fullBox.getVisibility() != View.VISIBLE);
    }

    @Test
    public void anArchiveEntryStaysReadWhenFullPageModeIsLeftWhileItLoads() throws Exception {
        relayBbs();
        PostListActivity posts = openBoard("Gossiping");
        posts.onItemClick2(null, 5);
        MarrowActivity top = follow(posts, MarrowActivity.class);
        waitFor("the archive", () -> top.listView.getAdapter() != null && top.listView.getAdapter().getCount() >= 2);
        // Set only after the archive is listed, so just the entry and what follows are slow.
        keyDelay = 150;
        top.onItemClick(top.listView, null, 1, 1);
        PostContentActivity entry = follow(top, PostContentActivity.class);
        waitFor("the entry's text", () -> texts(entry.getWindow().getDecorView()).contains("請勿人身攻擊"));
        // full page mode, left again while its load still reads the entry: the reload stays in the entry
        entry.onItemClick2(null, 17);
        // 200 ms into the full page's load, which is still reading the entry at this delay, full
        // page mode is left.
        Thread.sleep(200);
        entry.onItemClick2(null, 16);
        waitFor("the entry's text again", () -> !entry.loading && texts(entry.getWindow().getDecorView()).contains("請勿人身攻擊"));
        // The client must still be on the entry's post page, not back on the archive list.
        assertEquals(PageType.Post, entry.getCurrentClient().getPageType());
    }
}
