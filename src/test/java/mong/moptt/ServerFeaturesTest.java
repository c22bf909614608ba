/*
 * Runs the app's server-backed screens: hot posts, polls, bookmarks, the blacklist and reports.
 * Each test publishes data to the REST server from RestStandIn and logs in from a launcher start
 * through loggedIn, which also starts a BBS server and a web site on a copy of the BBS data.
 * Screens are opened from the intents the app starts, and the tests check both what the screen
 * shows and what the server recorded (hits, votes, bookmarks, blacklist, reports). Asynchronous
 * results are awaited with RestStandIn.await or BbsJobsTest.waitFor, and idle runs the main looper
 * so posted UI work happens. The home field holds the main activity's controller so backHome can
 * resume it after another screen closes.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import kotlin.jvm.JvmClassMappingKt;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.HotPost;
import mong.moptt.ptt.HotPostBoardSource;
import mong.moptt.ptt.Post;
import mong.moptt.service.Bookmarks;
import mong.moptt.service.MoPttApi;
import mong.moptt.service.MoPttApiInterface;
import mong.moptt.service.PttUserCredential;
import mong.moptt.service.RestStandIn;
import mong.moptt.service.SessionManager;
import mong.moptt.service.UserSession;
import mong.moptt.view.BoardListView;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.ListItemView;
import mong.moptt.view.PollListView;
import mong.moptt.view.PollView;
import mong.moptt.view.PostListView;
import mong.moptt.view.SearchBox;
import bbs.StandInBbs;
import stubs.rest.RestServer;
import stubs.web.PttWebServer;

/**
 * The screens backed by the app's own server, started as the app starts them, against
 * the REST stand-in: hot posts, polls, bookmarks, blacklist and reports. Native graphics: the
 * screens' header sizes its text by measuring it, which the legacy graphics shadows don't do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class)
public class ServerFeaturesTest {
    /**
     * The tests publish data through this server and later read back what the app sent through its
     * getters.
     */
    private final RestServer server = RestStandIn.get();

    /**
     * Gson's parseString is lenient, so the tests can write JSON literals with unquoted keys and
     * single-quoted strings.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Moves the main looper's clock 500 ms forward and runs every task due within that time,
     * including delayed posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int button) {
        // Fails with a clear message when no dialog has been shown; the cast assumes the latest
        // dialog is an AndroidX AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        ((AlertDialog) d).getButton(button).performClick();
        idle();
    }

    /** The BBS stand-in and its web site beside the REST one, and a login from the app's start as a user does it. */
    private MainActivity loggedIn() throws Exception {
        // The BBS runs on a temporary copy of the data file, so each test starts from the same
        // data.
        Path data = Files.createTempFile("bbs-data", ".json");
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        StandInBbs bbs = StandInBbs.start(data);
        // These system properties send the app's telnet, websocket and web-site connections to the
        // local servers; they are set before the main activity is built so they take effect.
        System.setProperty("moptt.bbs.telnet", "127.0.0.1:" + bbs.getPort());
        System.setProperty("moptt.bbs.websocket", "ws://127.0.0.1:" + bbs.getPort() + "/bbs");
        // The web site also reads the same BBS data through withBbs; the site starts on a free
        // port and its URL is stored.
        System.setProperty("moptt.web.site", PttWebServer.load(Paths.get("stubs/server/data/ptt-web.json")).withBbs(data).start(0).getUrl());
        // Sets the home field, so loggedIn must run before backHome.
        home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        BbsJobsTest.loggedIn(home.get());
        return home.get();
    }

    private ActivityController<MainActivity> home;

    /** Back on the home screen after a screen opened over it has closed, as the system resumes it. */
    private void backHome() {
        // Replays the lifecycle calls a return to the screen causes, so code in onRestart and
        // onResume refreshes the home screen as it would on a device.
        home.pause().stop().restart().start().resume();
        idle();
    }

    /** A favourite board opened by a tap on the home screen, its posts listed. */
    private static ActivityController<PostListActivity> openFavourite(MainActivity main, String name) throws Exception {
        ((CustomViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        // Every matching item is clicked through the list's click listener as a tap would; the
        // loop does not stop at the first match.
        BoardListView favourites = BbsJobsTest.pages(main).getFavoritesView().getListView();
        for (int i = 0; i < favourites.getInputAdapter().getCount(); i++) {
            Object item = favourites.getInputAdapter().getItem(i);
            if (item instanceof Board && ((Board) item).Name.equals(name)) favourites.getOnItemClickListener().onItemClick(favourites, null, i, i);
        }
        // A one-element array lets the lambda store the intent; started intents for other
        // activities are taken off the queue and dropped while waiting.
        Intent[] started = new Intent[1];
        BbsJobsTest.waitFor("the board opened", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(PostListActivity.class.getName())) started[0] = next;
            return started[0] != null;
        });
        ActivityController<PostListActivity> c = Robolectric.buildActivity(PostListActivity.class, started[0]).setup();
        PostListView list = c.get().findViewById(R.id.content);
        // The board's posts load asynchronously, so the wait lasts until at least one post row is
        // listed.
        BbsJobsTest.waitFor("the posts", () -> !posts(list).isEmpty());
        return c;
    }

    /**
     * Returns the first PollState row in the post list (the form an inline poll takes there), or
     * null when there is none.
     */
    private static PollView.PollState inlinePoll(PostListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i) instanceof PollView.PollState) return (PollView.PollState) row(list, i);
        return null;
    }

    @Test
    public void hotPostsAreListedFromTheChosenBoardsAndAHitIsReported() throws Exception {
        // publish returns the stored object, and its _id is later used as the hot post's id when
        // the hit is checked.
        String joke = server.publish("/api/v2/hotpost", json("{title:'[笑話] 一則', author:'funny', board:'joke', url:'https://www.ptt.cc/bbs/joke/M.1.A.001.html'}"))
                .getAsJsonObject().get("_id").getAsString();
        server.publish("/api/v2/hotpost", json("{title:'[問卦] 二則', author:'troll9', board:'Gossiping', url:'https://www.ptt.cc/bbs/Gossiping/M.2.A.002.html'}"));
        server.publish("/api/v2/hotpost", json("{title:'[測試] 三則', author:'tester', board:'Test', url:'https://www.ptt.cc/bbs/Test/M.3.A.003.html'}"));

        MainActivity main = loggedIn();
        BbsJobsTest.menu(main, "熱門文章");
        Intent open = BbsJobsTest.nextIntent(main, PostListActivity.class);
        try (ActivityController<PostListActivity> c = Robolectric.buildActivity(PostListActivity.class, open).setup()) {
            PostListView list = c.get().findViewById(R.id.content);
            // Before Test is chosen as a source, only two of the three hot posts are listed.
            RestStandIn.await(() -> posts(list).size() == 2);

            // its menu's board choice: Test is chosen beside the default boards
            c.get().onItemClick2(null, 9);
            Intent choose = BbsJobsTest.nextIntent(c.get(), HotPostsSourceBoardListActivity.class);
            try (ActivityController<HotPostsSourceBoardListActivity> b = Robolectric.buildActivity(HotPostsSourceBoardListActivity.class, choose).setup()) {
                Board test = new Board();
                test.Name = "Test";
                test.Type = BoardType.HotPostsSource;
                // The board is selected and then item 0 of the screen's menu confirms; RESULT_OK
                // shows the choice was saved.
                b.get().onBoardSelected(test);
                b.get().onItemClick2(null, 0);
                assertEquals(Activity.RESULT_OK, shadowOf(b.get()).getResultCode());
            }
            // A new Board that carries only the name is enough for contains to find the saved
            // choice.
            assertTrue(HotPostBoardSource.getInstance().contains(boardNamed("Test")));
        }
        // Building the screen again from the same intent reloads the list, which now includes the
        // Test board's post, so three are awaited.
        try (ActivityController<PostListActivity> c = Robolectric.buildActivity(PostListActivity.class, open).setup()) {
            PostListView list = c.get().findViewById(R.id.content);
            RestStandIn.await(() -> posts(list).size() == 3);
            List<Post> posts = posts(list);

            // The joke post is found by the id publish returned; clicking its row must record
            // exactly one hit for that id on the server.
            HotPost first = (HotPost) posts.stream().filter(p -> ((HotPost) p).id.equals(joke)).findFirst().get();
            c.get().onItemClick(list, null, position(list, first), 0);
            RestStandIn.await(() -> server.getHits(joke) == 1);
        }
    }

    /**
     * Compares by identity, so the exact object taken from the adapter must be passed; returns -1
     * when it is absent.
     */
    private static int position(PostListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i) == item) return i;
        return -1;
    }

    /**
     * getItem throws IndexOutOfBoundsException for the progress-bar row; that row becomes null so
     * every scan skips it.
     */
    private static Object row(PostListView list, int i) {
        try {
            return list.getAdapter().getItem(i);
        } catch (IndexOutOfBoundsException progressRow) {
            return null;
        }
    }

    private static Board boardNamed(String name) {
        Board b = new Board();
        b.Name = name;
        return b;
    }

    private static List<Post> posts(PostListView list) {
        List<Post> posts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) { // one row is the progress bar, first or last
            Object item = row(list, i);
            if (item instanceof Post) posts.add((Post) item);
        }
        return posts;
    }

    @Test
    public void pollsAreListedVotedAndTheResultShown() throws Exception {
        // The far-off end date keeps both polls open; this poll's id is kept to check the vote and
        // the tabs later.
        String lunch = server.publish("/poll", json("{title:'午餐吃什麼', end:'2999-01-01T00:00:00.000Z', answers:[{id:'a',text:'麵'},{id:'b',text:'飯'}]}"))
                .getAsJsonObject().get("id").getAsString();
        server.publish("/poll", json("{title:'晚餐吃什麼', end:'2999-01-01T00:00:00.000Z', answers:[{id:'c',text:'粥'},{id:'d',text:'湯'}]}"));
        MainActivity main = loggedIn();

        // shown in a board's post list, a poll is hidden from its header's options
        String hidden;
        try (ActivityController<PostListActivity> c = openFavourite(main, "Gossiping")) {
            PostListView list = c.get().findViewById(R.id.content);
            // The inline poll's id is recorded before hiding it, so PollManager can be asked about
            // it afterwards.
            hidden = inlinePoll(list).poll.id;
            // The first row whose item icon is visible is taken as the poll's header, and its icon
            // opens the options dialog.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (row(list, i) instanceof ListItemView && ((ListItemView) row(list, i)).findViewById(R.id.item_icon).getVisibility() == View.VISIBLE) {
                    ((ListItemView) row(list, i)).findViewById(R.id.item_icon).performClick();
                    break;
                }
            }
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // 不再顯示這則投票
            idle();
            press(DialogInterface.BUTTON_POSITIVE);
            // After confirming, no PollState row may remain in this list.
            assertNull(inlinePoll(list));
        }
        assertTrue(mong.moptt.service.PollManager.getInstance().isVisible(0, hidden)); // true: hidden
        // The post list is closed, and the home screen is resumed so its main menu can be used
        // again.
        backHome();

        // the main menu's polls
        BbsJobsTest.menu(main, "鄉民開票");

        try (ActivityController<PollListActivity> c = Robolectric.buildActivity(PollListActivity.class, BbsJobsTest.nextIntent(main, PollListActivity.class)).setup()) {
            // Page 0 lists every poll, and both published polls must appear there.
            PollListView all = c.get().pagerAdapter.getPollListView(0);
            RestStandIn.await(() -> pollCount(all) == 2);
            idle();
            // shownPoll searches laid-out child views, so the idle before it lets the list lay out
            // its rows.
            PollView view = shownPoll(all, "午餐吃什麼");
            View rice = answerView(view, "飯");
            rice.performClick();
            idle();
            // The vote is checked on the server first, as answer id b for this user, and then in
            // the label's one-vote count.
            RestStandIn.await(() -> "b".equals(server.getVotes(lunch).get("mopttuser")));
            RestStandIn.await(() -> answerLabel(view, "飯").equals("飯 (1票)"));
            idle();
            // The percentage label's top, in window coordinates, must be at or below the bottom of
            // the answer label.
            int[] label = new int[2], percent = new int[2];
            rice.findViewById(R.id.answerLabel).getLocationInWindow(label);
            rice.findViewById(R.id.answerPercentLabel).getLocationInWindow(percent);
            assertTrue("the percentage under its label", percent[1] >= label[1] + rice.findViewById(R.id.answerLabel).getHeight());

            // the joined tab lists it now, the not-joined tab only the other one
            c.get().viewPager.setCurrentItem(1, false);
            // Tab 1 holds joined polls and tab 3 polls not joined; loadMore starts each tab's
            // load, and after the vote each tab holds one poll.
            PollListView joined = c.get().pagerAdapter.getPollListView(1);
            joined.loadMore();
            RestStandIn.await(() -> pollCount(joined) == 1);
            assertTrue(pollPosition(joined, lunch) >= 0);
            PollListView notJoined = c.get().pagerAdapter.getPollListView(3);
            notJoined.loadMore();
            RestStandIn.await(() -> pollCount(notJoined) == 1);
            assertEquals(-1, pollPosition(notJoined, lunch));
        }

    }

    /**
     * Counts only PollState items, so any loading rows are not counted.
     */
    private static int pollCount(PollListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof PollView.PollState) n++;
        return n;
    }

    private static int pollPosition(PollListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PollView.PollState && ((PollView.PollState) item).poll.id.equals(id)) return i;
        }
        return -1;
    }

    /** The poll's row as the list shows it. */
    private static PollView shownPoll(PollListView list, String title) {
        // Searches the list's current children, not its adapter, so only rows laid out on screen
        // are found; any other case throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof PollView && ((TextView) row.findViewById(R.id.pollTitle)).getText().toString().equals(title)) return (PollView) row;
        }
        throw new AssertionError("poll not shown: " + title);
    }

    /**
     * Matches with contains and returns the first answer row whose text includes the given text.
     */
    private static View answerView(PollView view, String text) {
        android.view.ViewGroup answers = view.findViewById(R.id.answers);
        for (int i = 0; i < answers.getChildCount(); i++) {
            TextView label = answers.getChildAt(i).findViewById(R.id.answerTextLabel);
            if (label.getText().toString().contains(text)) return answers.getChildAt(i);
        }
        throw new AssertionError("no answer " + text);
    }

    private static String answerLabel(PollView view, String text) {
        return ((TextView) answerView(view, text).findViewById(R.id.answerLabel)).getText().toString();
    }

    /** The stored list of bookmarks itself, as a write sees it. */
    private static List<?> storedBookmarks() {
        // The read runs inside a blocking write, so it returns the live stored list a write works
        // on. TRUEPREDICATE matches every Bookmarks row and first() takes one.
        return SessionManager.getInstance().getUserSession().getStore().getRealm().writeBlocking(r ->
                r.query(JvmClassMappingKt.getKotlinClass(Bookmarks.class), "TRUEPREDICATE").first().find().getList());
    }

    @Test
    public void bookmarksAreListedAndDeletedOnTheServer() throws Exception {
        // Two bookmarks are added through the API as the user before login, so the app finds them
        // on the server. Bookmark 1 points at a SYSOP post, the one left and opened later.
        MoPttApiInterface api = new MoPttApi(null, new PttUserCredential("mopttuser", "mopttpass")).getApiInterface();
        for (String n : new String[]{"1", "2"}) {
            java.util.HashMap<String, String> data = new java.util.HashMap<>();
            data.put("title", "[心得] 第" + n + "篇");
            data.put("author", "writer" + n);
            data.put("url", n.equals("1") ? "https://www.ptt.cc/bbs/SYSOP/M.1SysopA01.A.html" : "https://www.ptt.cc/bbs/book/M.2.A.html");
            api.addBookmark(data).execute();
        }

        MainActivity main = loggedIn();
        // the list shown, the server's and then the stored one (opened again), is not the stored list
        // itself, which the delete's write changes before its callback tells the screen
        for (int open = 0; open < 2; open++) {
            BbsJobsTest.menu(main, "收藏文章");
            try (ActivityController<BookmarksActivity> c = Robolectric.buildActivity(BookmarksActivity.class, BbsJobsTest.nextIntent(main, BookmarksActivity.class)).setup()) {
                RestStandIn.await(() -> c.get().getBookmarks() != null && c.get().getBookmarks().getList().size() == 2);
                // Checks identity only: the screen's list must be a different object from the
                // stored one.
                assertNotSame(storedBookmarks(), c.get().getBookmarks().getList());
            }
            backHome();
        }
        BbsJobsTest.menu(main, "收藏文章");
        try (ActivityController<BookmarksActivity> c = Robolectric.buildActivity(BookmarksActivity.class, BbsJobsTest.nextIntent(main, BookmarksActivity.class)).setup()) {
            RecyclerView list = c.get().findViewById(R.id.list_result);
            RestStandIn.await(() -> list.getAdapter().getItemCount() == 2);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            // Position 0 holds the bookmark added second, so the newest bookmark is shown first.
            assertEquals("[心得] 第2篇", ((TextView) holder.itemView.findViewById(R.id.bookmark_title)).getText().toString());

            // its context menu's delete, confirmed
            RoboMenu menu = new RoboMenu();
            // A dynamic proxy forwards every ContextMenu call to a RoboMenu, so the holder's
            // listener fills a menu the test can read and click; item 0 is the delete.
            ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                    (proxy, method, args) -> method.invoke(menu, args));
            ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(contextMenu, holder.itemView, null);
            ((RoboMenuItem) menu.getItem(0)).click();
            press(DialogInterface.BUTTON_POSITIVE);
            // The server's count drops to one first, then the adapter's; the one left must be the
            // first bookmark.
            RestStandIn.await(() -> server.getBookmarks("mopttuser").size() == 1);
            RestStandIn.await(() -> list.getAdapter().getItemCount() == 1);
            assertEquals("[心得] 第1篇", server.getBookmarks("mopttuser").get(0).get("title").getAsString());

            // the one left shows the board of its post's address, the board's name in another case finds it,
            // and, a post of the BBS, it opens with its text and comments, read from the web site
            idle();
            // The board label is taken from the post's address, here the SYSOP board.
            assertEquals("SYSOP", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bookmark_board)).getText().toString());
            ((SearchBox) c.get().findViewById(R.id.searchBox)).getKeywordBox().setText("sysop");
            // Typing sysop in lower case still matches, and the count is checked right away,
            // without idling.
            assertEquals(1, list.getAdapter().getItemCount());
            idle();
            View item = list.findViewHolderForAdapterPosition(0).itemView;
            // A real down and up pair is sent 10 px inside the row, so the click goes through the
            // RecyclerView's own touch handling, not a direct call.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, item.getX() + 10, item.getY() + 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, item.getX() + 10, item.getY() + 10, 0));
            PostContentActivity post = Robolectric.buildActivity(PostContentActivity.class, BbsJobsTest.nextIntent(c.get(), PostContentActivity.class)).setup().get();
            // The post's text and comment come from the web site started in loggedIn, so the wait
            // covers that load.
            BbsJobsTest.waitFor("the post's text", () -> GuestModeTest.texts(post.getWindow().getDecorView()).contains("請遵守站規，友善發言。"));
            assertTrue(GuestModeTest.texts(post.getWindow().getDecorView()).contains("站長辛苦了"));
        }
    }

    @Test
    public void theBlacklistEditedInSettingsIsSyncedAndMarksItsUsersAndAnEmptyLineIsIgnored() throws Exception {
        // another device of the same user synced first
        new MoPttApi(null, new PttUserCredential("mopttuser", "mopttpass")).getApiInterface()
                .syncBlacklist(new mong.moptt.service.BlacklistSyncData("troll1", 0)).execute();
        MainActivity main = loggedIn();

        // Settings' blacklist entry
        try (ActivityController<BlacklistActivity> c = Robolectric.buildActivity(BlacklistActivity.class, new Intent(main, BlacklistActivity.class)).setup()) {
            EditText edit = c.get().findViewById(R.id.blacklistEdit);
            // The edit box first shows the list pulled from the server.
            RestStandIn.await(() -> edit.getText().toString().equals("troll1"));
            // The new text has an empty line and spaces around second; the saved list is troll1
            // then second, so empty lines are dropped and names are trimmed.
            edit.setText("troll1\n\n  second \n");
            c.get().onItemClick2(null, 0); // the save button
            assertTrue(c.get().isFinishing());
        }
        assertEquals("troll1\nsecond", Blacklist.getCurrent().toText());

        // a favourite board's posts by a listed user are marked
        try (ActivityController<PostListActivity> c = openFavourite(main, "Gossiping")) {
            PostListView list = c.get().findViewById(R.id.content);
            // second is now a blacklisted author in the Gossiping board, and the row built for
            // their post shows the blacklist suffix.
            Post second = posts(list).stream().filter(p -> "second".equals(p.Author)).findFirst().get();
            View row = list.getAdapter().getView(position(list, second), null, list);
            assertEquals("second (黑名單)", ((TextView) row.findViewById(R.id.post_author)).getText().toString());
        }

        // opened again, the list is synced to the server
        try (ActivityController<BlacklistActivity> c = Robolectric.buildActivity(BlacklistActivity.class, new Intent(main, BlacklistActivity.class)).setup()) {
            // The wait lasts until the server's syncCounter is 2; then the server holds the edited
            // list and the local copy is no longer dirty.
            RestStandIn.await(() -> server.getBlacklist("mopttuser").get("syncCounter").getAsInt() == 2);
            assertEquals("troll1\nsecond", server.getBlacklist("mopttuser").get("blacklist").getAsString());
            assertFalse(Blacklist.getCurrent().isDirty());
            EditText edit = c.get().findViewById(R.id.blacklistEdit);
            RestStandIn.await(() -> edit.getText().toString().equals("troll1\nsecond"));
            idle();
            // the box shows every name, one a line
            assertTrue(edit.getHeight() - edit.getCompoundPaddingTop() - edit.getCompoundPaddingBottom() >= edit.getLayout().getHeight());
        }
    }

    /** A menu item of a long-pressed row (PostListActivity reads the row from the menu's info). */
    private static RoboMenuItem rowItem(int id, PostListView list, int row) {
        // An anonymous subclass overrides getMenuInfo so the item carries an
        // AdapterContextMenuInfo with the row as both position and id, which PostListActivity
        // reads.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(list, row, row);
            }
        };
    }

    /**
     * Depth-first search that checks v before its children and returns the first TextView
     * containing the text, or null.
     */
    private static View viewWith(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = viewWith(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aPostAndACommentAreReportedFromTheirMenus() throws Exception {
        MainActivity main = loggedIn();
        try (ActivityController<PostListActivity> c = openFavourite(main, "Gossiping")) {
            PostListView list = c.get().findViewById(R.id.content);
            Post second = posts(list).stream().filter(p -> "second".equals(p.Author)).findFirst().get();
            // the list's long-press menu: 檢舉不當內容 > 檢舉文章內容
            c.get().onContextItemSelected(rowItem(5, list, position(list, second)));
            c.get().onContextItemSelected(rowItem(7, list, position(list, second)));
            // The confirm sends the content report on second's post.
            press(DialogInterface.BUTTON_POSITIVE);

            // The user's own post is opened next so its author can be reported from the post
            // screen.
            Post mine = posts(list).stream().filter(p -> "mopttuser".equals(p.Author)).findFirst().get();
            c.get().onItemClick(list, null, position(list, mine), 0);
            try (ActivityController<PostContentActivity> pc = Robolectric.buildActivity(PostContentActivity.class, BbsJobsTest.nextIntent(c.get(), PostContentActivity.class)).setup()) {
                PostContentActivity post = pc.get();
                BbsJobsTest.waitFor("the post's comments", () -> viewWith(post.getWindow().getDecorView(), "台北下雨了") != null);
                // the post's menu: 檢舉不當內容 > 檢舉文章作者
                post.onItemClick2(null, 23);
                // The confirm sends the author report on the user's own post.
                press(DialogInterface.BUTTON_POSITIVE);
                // a comment's long-press menu: 檢舉 > 檢舉推文作者, first changed mind, then sent
                View comment = viewWith(post.getWindow().getDecorView(), "台北下雨了");
                while (shadowOf(comment).getOnCreateContextMenuListener() == null) comment = (View) comment.getParent();
                // The loop runs twice: the first pass cancels with the negative button and the
                // second sends, so exactly one comment report is expected.
                for (int i = 0; i < 2; i++) {
                    RoboMenu menu = new RoboMenu();
                    ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                            (proxy, method, args) -> method.invoke(menu, args));
                    // comment is now the nearest view, from the comment's text upward, that has a
                    // context-menu listener; the listener fills the proxied RoboMenu.
                    shadowOf(comment).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, comment, null);
                    // The true return shows the post screen handled item 9.
                    assertTrue(post.onContextItemSelected(new RoboMenuItem(9)));
                    press(i == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
                }
            }
        }
        // Two post reports and one comment report must arrive; the cancelled attempt must add
        // none.
        RestStandIn.await(() -> server.getReports("post").size() == 2 && server.getReports("comment").size() == 1);
        List<String> posts = new ArrayList<>();
        for (JsonObject r : server.getReports("post")) posts.add(r.get("target").getAsString() + " " + r.get("author").getAsString());
        // Each entry is target then author, sorted so the order of arrival does not matter: an
        // author report on the user's post and a content report on second's post.
        assertEquals(List.of("author mopttuser", "content second"), posts.stream().sorted().toList());
        JsonObject comment = server.getReports("comment").get(0);
        assertEquals("second", comment.get("author").getAsString());
        assertEquals("author", comment.get("target").getAsString());
    }
}
