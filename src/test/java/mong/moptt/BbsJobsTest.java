package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import app.connect.ConnectionConfig;
import app.connect.ConnectionKind;
import bbs.StandInBbs;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClient2;
import mong.moptt.view.BoardItemView;
import mong.moptt.view.BoardListBox;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The BBS jobs as a user does them from the app's start (MainActivity launched with the stand-ins
 * as LaunchApp starts them): the login dialog, the main menu, the favourites, the board lists,
 * against the stand-in BBS.
 */
@RunWith(RobolectricTestRunner.class)
public class BbsJobsTest {

    @Before
    public void startStandIns() throws Exception {
        LaunchApp.startStandIns();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what + "; dialog: " + latestDialogText(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next screen of the class that the activity started (other requests, such as permissions, skipped). */
    static Intent nextIntent(Activity from, Class<?> cls) {
        Intent started;
        do {
            started = shadowOf(from).getNextStartedActivity();
            assertTrue("no " + cls.getSimpleName() + " started; dialog: " + latestDialogText(), started != null);
        } while (started.getComponent() == null || !cls.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** That screen, started as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(from, cls)).setup().get();
    }

    /** Fills the login dialog MainActivity opened (server: clicks on the server label) and hands its answer back. */
    static void logIn(MainActivity main, int serverClicks, String user, String password, boolean remember) {
        Intent started = nextIntent(main, LoginDialog.class);
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, started).setup().get();
        for (int i = 0; i < serverClicks; i++) {
            dialog.findViewById(R.id.connection_label).performClick();
        }
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        if (((CheckedTextView) dialog.findViewById(R.id.checkbox)).isChecked() != remember) {
            dialog.findViewById(R.id.checkbox).performClick();
        }
        dialog.findViewById(R.id.login_button).performClick();
        shadowOf(main).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    static void loggedIn(MainActivity main) throws InterruptedException {
        logIn(main, 0, "mopttuser", "mopttpass", false);
        waitFor("the favourites", () -> !favourites(main).isEmpty());
    }

    static BoardPagerAdapter pages(MainActivity main) {
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        return (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
    }

    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Board) {
                names.add(((Board) adapter.getItem(i)).Name);
            }
        }
        return names;
    }

    static List<String> favourites(MainActivity main) {
        return names(pages(main).getFavoritesView().getListView().getInputAdapter());
    }

    static List<String> boards(BoardListActivity list) {
        return names(((BoardListBox) list.findViewById(R.id.board_list)).getListView().getInputAdapter());
    }

    static List<String> classes(MainActivity main) {
        Board[] boards = pages(main).getCategoryView().getBoards();
        List<String> names = new ArrayList<>();
        for (int i = 0; boards != null && i < boards.length; i++) {
            names.add(boards[i].Name);
        }
        return names;
    }

    /** Clicks the row of the board on the board-classes page. */
    static boolean click(View v, String board) {
        if (v instanceof BoardItemView && ((BoardItemView) v).getBoard().Name.equals(board)) {
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (click(((android.view.ViewGroup) v).getChildAt(i), board)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the main-menu item whose label starts with the text. */
    static void menu(MainActivity main, String text) {
        GridView grid = pages(main).getMainMenuView().getGridView();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (((TextView) item.findViewById(R.id.button_label)).getText().toString().startsWith(text)) {
                grid.performItemClick(item, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Opens a class's board list from the main screen's classes page. */
    static BoardListActivity openClass(MainActivity main, String name) throws InterruptedException {
        tapClass(main, name);
        return next(main, BoardListActivity.class);
    }

    /** Taps a class on the main screen's classes page. */
    static void tapClass(MainActivity main, String name) throws InterruptedException {
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        waitFor("the classes", () -> classes(main).contains(name));
        click(pages(main).getCategoryView(), name);
    }

    /** Taps the row at the position of a board list. */
    static void tapRow(BoardListActivity list, int position) {
        list.onBoardSelected((Board) ((BoardListBox) list.findViewById(R.id.board_list)).getListView().getInputAdapter().getItem(position));
    }

    /** Searches all boards from the main menu for the text, Enter asking the app's server too. */
    static BoardListActivity searchAllBoards(MainActivity main, String text) {
        menu(main, "全站看板搜尋");
        BoardListActivity search = next(main, BoardListActivity.class);
        EditText input = ((BoardListBox) search.findViewById(R.id.board_list)).getSearchInput();
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return search;
    }

    /** The context-menu item the user picks on a row of a board list. */
    static MenuItem contextItem(int id, AdapterView<?> list, int position) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id
                        : method.getName().equals("getMenuInfo") ? info : null);
    }

    /** The user leaves the screen with back: the screen that started it gets its result. */
    static void back(Activity to, Activity from) {
        from.onBackPressed();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }

    static void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1: log in; the favourites come from the BBS, each row with the board's details
    @Test
    public void logsInAndListsTheFavouritesWithTheirDetails() throws Exception {
        MainActivity main = launch();
        loggedIn(main);
        assertTrue(main.getSessionState().isLoggedIn());
        assertEquals(List.of("SYSOP", "Gossiping", "C_Chat"), favourites(main));
        ListAdapter rows = pages(main).getFavoritesView().getListView().getInputAdapter();
        View row = rows.getView(1, null, pages(main).getFavoritesView().getListView());
        assertTrue(String.valueOf(((TextView) row.findViewById(R.id.text_view_board_description)).getText()).contains("八卦"));
    }

    // Job 1: a wrong password is refused with the app's message
    @Test
    public void refusesAWrongPassword() throws Exception {
        MainActivity main = launch();
        logIn(main, 0, "mopttuser", "nope", false);
        waitFor("the message", () -> latestDialogText().equals(PttClient.WRONG_PASSWORD));
        assertFalse(main.getSessionState().isLoggedIn());
    }

    // Job 1: the password remembered, and the next start logs in by itself
    @Test
    public void remembersThePasswordAndLogsInOnTheNextStart() throws Exception {
        MainActivity main = launch();
        logIn(main, 0, "mopttuser", "mopttpass", true);
        waitFor("the favourites", () -> !favourites(main).isEmpty());
        main.getSessionState().disconnect(true);
        main.finish();
        HostApp.freshProcess();

        MainActivity again = launch();
        waitFor("the favourites after the auto-login", () -> !favourites(again).isEmpty());
        for (Intent i = shadowOf(again).getNextStartedActivity(); i != null; i = shadowOf(again).getNextStartedActivity()) {
            assertFalse(LoginDialog.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
        }
    }

    // Job 1: another session of the account; the app asks and the other session is closed
    @Test
    public void clearsADuplicateSessionWhenAsked() throws Exception {
        PttClient other = new PttClient();
        assertNull(other.connect(ConnectionConfig.create(1, ConnectionKind.ofPort(23)), null));
        assertNull(other.login("mopttuser", "mopttpass", true, PttClient2.ReplyOptions.of(true)));
        MainActivity main = launch();
        App.getInstance().getPreferences().setLogoutOthers(null);
        logIn(main, 0, "mopttuser", "mopttpass", false);
        waitFor("the question", () -> latestDialogText().contains("重複登入"));
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor("the favourites", () -> !favourites(main).isEmpty());
        waitFor("the other session closed", () -> !other.isConnected());
    }

    // Job 3: log out, log in to server 2 from the dialog, quick login back to server 1
    @Test
    public void logsOutSwitchesServerAndQuickLogsIn() throws Exception {
        MainActivity main = launch();
        logIn(main, 0, "mopttuser", "mopttpass", true);
        waitFor("the favourites", () -> !favourites(main).isEmpty());
        menu(main, "登出");
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(main.getSessionState().isConnected());

        logIn(main, 1, "second", "secondpass", true);
        waitFor("server 2", () -> main.getSessionState().isLoggedIn());
        assertEquals(2, main.getSessionState().getServerId());
        assertEquals("second", main.getSessionState().getUsername());

        menu(main, "到PTT1");
        waitFor("server 1", () -> main.getSessionState().isLoggedIn() && main.getSessionState().getServerId() == 1);
        assertEquals("mopttuser", main.getSessionState().getUsername());
    }

    // Job 4: a board added from a class folder, moved and removed; the BBS keeps them
    @Test
    public void favouritesAreAddedMovedAndRemoved() throws Exception {
        MainActivity main = launch();
        loggedIn(main);
        BoardListActivity finance = openClass(main, "4Finance");
        waitFor("the folder", () -> boards(finance).contains("Stock"));
        finance.onContextItemSelected(contextItem(0, null, 0));
        waitFor("the board marked", () -> ((Board) ((BoardListBox) finance.findViewById(R.id.board_list)).getListView().getInputAdapter().getItem(0)).IsFavorite);
        assertTrue(LaunchApp.bbs.getData().users.get(0).favorites.contains("Stock"));

        back(main, finance);
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitFor("the favourites reloaded", () -> favourites(main).contains("Stock"));
        main.onItemClick2(null, 1);
        pages(main).getFavoritesView().getListView().drop(3, 0);
        waitFor("the move kept", () -> LaunchApp.bbs.getData().users.get(0).favorites.get(0).equals("Stock"));

        main.onContextItemSelected(contextItem(1, null, 2));
        waitFor("the board removed", () -> !LaunchApp.bbs.getData().users.get(0).favorites.contains("Gossiping"));
        waitFor("the list reloaded", () -> favourites(main).equals(List.of("Stock", "SYSOP", "C_Chat")));
    }

    // Job 4: a favourite listed in a class or a search shows the heart and is removed or added there, its row kept
    @Test
    public void favouritesAreMarkedInTheClassAndSearchListsAndRemovedThere() throws Exception {
        MainActivity main = launch();
        loggedIn(main);
        BoardListActivity life = openClass(main, "2Life");
        waitFor("the class's boards", () -> boards(life).equals(List.of("Chat", "Gossiping", "Beauty")));
        assertEquals(List.of("♥", "從我的最愛移除"), favouriteMarks(life, 1));
        assertEquals(List.of("加入我的最愛"), favouriteMarks(life, 2));
        life.onContextItemSelected(contextItem(1, null, 1));
        waitFor("the favourite removed", () -> !LaunchApp.bbs.getData().users.get(0).favorites.contains("Gossiping"));
        waitFor("the row unmarked", () -> !life.loading && favouriteMarks(life, 1).equals(List.of("加入我的最愛")));
        assertEquals(List.of("Chat", "Gossiping", "Beauty"), boards(life));
        // two adds in a row there; the session is back on the class each time, so its folder row and boards open
        for (String board : List.of("Beauty", "Gossiping")) {
            life.onContextItemSelected(contextItem(0, null, boards(life).indexOf(board)));
            waitFor(board + " added", () -> !life.loading && LaunchApp.bbs.getData().users.get(0).favorites.contains(board));
        }
        tapRow(life, 0);
        BoardListActivity chat = next(life, BoardListActivity.class);
        waitFor("the folder's boards", () -> boards(chat).equals(List.of("C_Chat", "C_Book")));
        back(life, chat);
        tapRow(life, 2);
        PostListActivity beauty = next(life, PostListActivity.class);
        waitFor("the board tapped next", () -> beauty.getSessionState().getScreenText().contains("看板《Beauty》"));
        back(life, beauty);
        // a favourite that another session removed first: the favourites read anew, the others keep their hearts
        LaunchApp.bbs.getData().users.get(0).favorites.remove("Beauty");
        life.onContextItemSelected(contextItem(1, null, 2));
        waitFor("Beauty unmarked", () -> !life.loading && favouriteMarks(life, 2).equals(List.of("加入我的最愛")));
        assertEquals(List.of("♥", "從我的最愛移除"), favouriteMarks(life, 1));
        back(main, life);

        BoardListActivity search = searchAllBoards(main, "C_");
        waitFor("the boards found", () -> boards(search).containsAll(List.of("C_Chat", "C_Book")));
        assertEquals(List.of("♥", "從我的最愛移除"), favouriteMarks(search, boards(search).indexOf("C_Chat")));
        assertEquals(List.of("加入我的最愛"), favouriteMarks(search, boards(search).indexOf("C_Book")));
    }

    /** The heart (♥) a listed board's row shows, and the favourite item of its long-press menu. */
    static List<String> favouriteMarks(BoardListActivity list, int position) {
        mong.moptt.view.BoardListView view = ((BoardListBox) list.findViewById(R.id.board_list)).getListView();
        List<String> marks = new ArrayList<>();
        if (view.getInputAdapter().getView(position, null, view).findViewById(R.id.image_view_favorite).getVisibility() == View.VISIBLE) {
            marks.add("♥");
        }
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4 && args[3].toString().contains("我的最愛")) {
                        marks.add(args[3].toString());
                    }
                    return null;
                });
        view.onCreateContextMenu(menu, view, new AdapterView.AdapterContextMenuInfo(null, position, position));
        return marks;
    }

    // Job 5: board classes open into folders; hot boards (filtered) and recent boards from the main menu
    @Test
    public void classesFoldersHotAndRecentBoards() throws Exception {
        MainActivity main = launch();
        loggedIn(main);
        BoardListActivity life = openClass(main, "2Life");
        waitFor("the class's boards", () -> boards(life).equals(List.of("Chat", "Gossiping", "Beauty")));
        tapRow(life, 0);
        BoardListActivity chat = next(life, BoardListActivity.class);
        waitFor("the folder's boards", () -> boards(chat).equals(List.of("C_Chat", "C_Book")));
        tapRow(chat, 1);

        back(main, life);
        menu(main, "熱門看板");
        BoardListActivity hot = next(main, BoardListActivity.class);
        waitFor("the hot boards", () -> boards(hot).equals(List.of("Gossiping", "C_Chat", "Stock", "Baseball")));
        // a board opened and left, another added: 從我的最愛移除 on a row removes that row's board
        tapRow(hot, 2);
        PostListActivity stock = next(hot, PostListActivity.class);
        waitFor("the board tapped", () -> stock.getSessionState().getScreenText().contains("看板《Stock》") && stock.currentTask == null);
        back(hot, stock);
        List<String> stored = LaunchApp.bbs.getData().users.get(0).favorites;
        hot.onContextItemSelected(contextItem(0, null, 3));
        waitFor("Baseball added", () -> !hot.loading && stored.contains("Baseball"));
        hot.onContextItemSelected(contextItem(1, null, 1));
        waitFor("C_Chat removed", () -> !hot.loading && !stored.contains("C_Chat"));
        assertEquals(List.of("SYSOP", "Gossiping", "Baseball"), stored);
        // a row whose number is past the favourites' count
        hot.onContextItemSelected(contextItem(1, null, 3));
        waitFor("Baseball removed", () -> !hot.loading && !stored.contains("Baseball"));
        assertEquals(List.of("SYSOP", "Gossiping"), stored);
        hot.onItemClick2(null, 1);
        ((BoardListBox) hot.findViewById(R.id.board_list)).getSearchInput().setText("C_");
        assertEquals(List.of("C_Chat"), boards(hot));
        back(main, hot);
        menu(main, "最近瀏覽");
        BoardListActivity recent = next(main, BoardListActivity.class);
        waitFor("the recent boards", () -> boards(recent).contains("C_Book"));
    }

    // Jobs 4 and 5: favourites on two screens; a move on the later one leaves the BBS there: a removal on the first
    // screen, from 我的最愛, then from 熱門看板 one on the later screen and one on the first, each removes its board
    @Test
    public void favouritesOnEitherScreenOfALongListAreRemoved() throws Exception {
        StandInBbs.Data data = LaunchApp.bbs.getData();
        List<String> stored = data.users.get(0).favorites;
        for (int i = 1; i <= 24; i++) {
            StandInBbs.BoardData board = new StandInBbs.BoardData();
            board.name = "Trail" + i;
            data.boards.add(board);
            stored.add(board.name);
        }
        data.hot = new ArrayList<>(List.of("Trail23", "Gossiping"));
        MainActivity main = launch();
        loggedIn(main);
        waitFor("the favourites read", () -> favourites(main).size() == 27);
        main.onItemClick2(null, 1);
        pages(main).getFavoritesView().getListView().drop(26, 25);
        waitFor("the move kept", () -> stored.indexOf("Trail24") == 25);
        main.onItemClick2(null, 1);
        main.onContextItemSelected(contextItem(1, null, 0));
        waitFor("SYSOP removed", () -> !stored.contains("SYSOP"));
        waitFor("我的最愛 read anew", () -> favourites(main).equals(stored));

        menu(main, "熱門看板");
        BoardListActivity hot = next(main, BoardListActivity.class);
        waitFor("the hot boards", () -> boards(hot).equals(data.hot));
        for (int row = 0; row < 2; row++) {
            String board = data.hot.get(row);
            hot.onContextItemSelected(contextItem(1, null, row));
            waitFor(board + " removed", () -> !hot.loading && !stored.contains(board));
        }
        assertEquals(24, stored.size());
        back(main, hot);
        ((CustomViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0);
        waitFor("我的最愛 as stored", () -> favourites(main).equals(stored));
    }

    // Job 6: search all boards from the main menu and from the favourites search box
    @Test
    public void searchesAllBoards() throws Exception {
        // the app's server knows boards the BBS search does not list
        Path index = Files.createTempFile("boards", ".json");
        Files.writeString(index, "{\"boards\": [{\"name\": \"Baseball\", \"description\": \"運動 棒球\", \"isFolder\": false},"
                + " {\"name\": \"Stockholm\", \"description\": \"瑞典 斯德哥爾摩\", \"isFolder\": false}]}");
        LaunchApp.rest.seed(index.toFile());
        MainActivity main = launch();
        loggedIn(main);
        BoardListActivity search = searchAllBoards(main, "sto");
        waitFor("the boards found, the BBS's and the server's", () -> boards(search).containsAll(List.of("Stock", "Stockholm")));
        back(main, search);

        // the favourites search box narrows the favourites to the text and asks the app's server
        waitFor("the favourites", () -> favourites(main).contains("C_Chat"));
        main.onItemClick2(null, 0);
        pages(main).getFavoritesView().getSearchBox().setText("c_");
        waitFor("the favourites narrowed", () -> favourites(main).equals(List.of("C_Chat")));
        pages(main).getFavoritesView().getSearchBox().setText("base");
        waitFor("the boards found from the favourites", () -> favourites(main).equals(List.of("Baseball")));
    }

    // Job 6: a board opened from the favourites is reported to the app's server; its name arrives
    // blanked (CryptoUtils' key stays blanked) and the server lists no board without a name
    @Test
    public void aBoardOpenedIsReportedToTheServer() throws Exception {
        Path index = Files.createTempFile("boards", ".json");
        Files.writeString(index, "{\"boards\": [{\"name\": \"Gossiping\", \"description\": \"綜合 八卦\", \"isFolder\": false}]}");
        LaunchApp.rest.seed(index.toFile());
        MainActivity main = launch();
        loggedIn(main);
        waitFor("the favourites", () -> favourites(main).contains("Gossiping"));
        mong.moptt.view.BoardListView list = pages(main).getFavoritesView().getListView();
        for (int i = 0; i < list.getInputAdapter().getCount(); i++) {
            if (list.getInputAdapter().getItem(i) instanceof Board && ((Board) list.getInputAdapter().getItem(i)).Name.equals("Gossiping")) {
                list.getOnItemClickListener().onItemClick(list, null, i, i);
            }
        }
        back(main, next(main, PostListActivity.class));
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the visit reported", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        BoardListActivity search = searchAllBoards(main, "八卦");
        waitFor("the server's boards found", () -> boards(search).contains("Gossiping"));
        assertFalse(boards(search).toString(), boards(search).contains(null));
    }
}
