/*
 * Runs the home screen: a looping pager whose position 0 holds favourite boards, position 1 the
 * main menu and position 2 board categories, together with the login flow that feeds them.
 * onCreate and initView wire the pager, list and menu callbacks, and onResume then loads the
 * current tab, shows the login dialog or logs in with saved credentials. Login runs in login3 as a
 * ContextWorker. Its background compute connects and logs in, then hands a Runnable to onResult on
 * the UI thread, which loads the first page, retries or shows an error. Selecting a page loads
 * favourites or categories on demand, coordinated through the shared loadingBoards, currentTask
 * and loaded flags, and releaseTask cancels the running worker and disconnects.
 */
package mong.moptt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import app.ansi.ArgHolder;
import app.ansi.AsyncWorker;
import app.ansi.AutoResetEvent;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.ansi.Result;
import app.ansi.TextCache;
import app.ansi.WatchTimeoutException;
import app.ptt.BrowseController;
import app.connect.ConnectionConfig;
import com.mobeta.android.dslv.DragSortListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import mong.moptt.chat.MoTalkService;
import mong.moptt.chat.TalkListActivity;
import mong.moptt.core.connection.ConnectionType;
import mong.moptt.extensions.ActivityProgressKt;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttClient2;
import mong.moptt.ptt.MixModeClient;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.StateRestorer;
import mong.moptt.ptt.UserInfo;
import mong.moptt.service.AnnouncementDialogs;
import mong.moptt.service.AnnouncementItem;
import mong.moptt.service.BoardSearchResult;
import mong.moptt.service.BoardSearcher;
import mong.moptt.service.CacheType;
import mong.moptt.service.MoPttService;
import mong.moptt.service.SessionManager;
import mong.moptt.view.AccountVerifyDialog;
import mong.moptt.view.AppBar;
import mong.moptt.view.BoardListAdapter;
import mong.moptt.view.BoardListView;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.MoPttPageIndicator;
import mong.moptt.view.MoPttPageIndicatorCircle;
import mong.moptt.view.Progress;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the pager's page listener in initViews, so page changes reach onLoopPageSelected,
 * which loads boards for the selected page.
 */
public class MainActivity extends MoPttActivity implements CustomViewPager.LoopPageListener {

    /**
     * Static, so every instance shares it; the login worker sets its size to 0 after a fresh
     * connect, and the favourites worker sets it to 1 before fetching.
     */
    static final TextCache loginStatistics = new TextCache();
    /**
     * Extras returned for request 4084; showLoginDialog hands them back to LoginDialog only when
     * called with allowSkip true.
     */
    Bundle loginExtras;
    MoPttPageIndicator pageIndicator;
    private CustomViewPager viewPager;
    private BoardPagerAdapter pagerController;
    /**
     * Cleared at the start of each login and set only after a non-null category list is shown;
     * selectPage also counts a restored category view as loaded.
     */
    private boolean classBoardsLoaded = false;
    /**
     * Cleared at each login and set when a favourites list arrives; selectPage merges it with the
     * view's own loaded state and with pendingReload.
     */
    private boolean favoritesLoaded = false;
    /**
     * Set when a board-list result comes back while another page is showing; while true,
     * selectPage treats favourites as not loaded, and a successful favourites load clears it.
     */
    private boolean pendingReload = false;
    /**
     * The worker that releaseTask cancels; a login result is ignored once this no longer points at
     * its worker.
     */
    private ContextWorker currentTask;
    /**
     * True while a login or board fetch runs; openBoardFromList refuses to open boards, and
     * loadBoardClasses and selectPage skip new fetches, until the worker's onResult clears it.
     */
    private boolean loadingBoards;
    /**
     * Makes loadFavorites show the full loading overlay instead of the top progress bar; cleared
     * after a favourites load ends without error.
     */
    private boolean freshLogin = false;

    private boolean pushInitialized = false;
    private int currentPage = 0;
    private boolean returningFromActivity = false;
    /**
     * Board name from a launcher shortcut; loadInitialPage uses it once and then clears it, and
     * while it is set a finished login skips the new-mail dialog.
     */
    private String shortcutPin;
    /**
     * Set when login stops for the verification prompt, so the next onResume does not start
     * another automatic login; reset once a logged-in session is seen.
     */
    private boolean autoLoginDone = false;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Answer to whether other sessions on the same account are dropped; filled from settings on
     * the first login3 call, and while non-null it answers the login callback without asking.
     */
    private Boolean cachedLoginResult;
    private BoardSearcher searchService;
    /**
     * Static handshake with the verification screen: a helper thread waits on it, and
     * onActivityResult sets it for request code 3.
     */
    private static AutoResetEvent resetEvent = null;
    /**
     * 1 while a login worker runs and 0 otherwise; login3 returns at once on 1, so two logins
     * never overlap.
     */
    private int loginState = 0;

    /**
     * Armed by the first back press and cleared about 1.5 seconds later by delayedDismiss; a back
     * press while armed exits the app.
     */
    boolean backPressedOnce = false;

    private AppSettings appSettings;

    /**
     * Attached to the favourites list only when rearrange mode is switched on.
     */
    private DragSortListView.DropListener onItemMovedListener = this::confirmMoveBoard;

    /**
     * Opens the main board's post list with index -1 and no title, the same defaults the other
     * open paths use for an unknown index.
     */
    private void openMainPostList() {

        Intent intent = PostListActivity.buildPostListIntent(this, PttClient.MAIN_BOARD, PageType.Main, -1, null, 4);
        startActivity(intent);
    }

    /**
     * Called from the worker started in confirmMoveBoard, so the session call does not run on the
     * UI thread.
     */
    private void moveBoard(int i, int j) {

        getSessionState().moveFavorite(i, j);
    }

    private void openBoardWithPost(String board, String title, PageType type, String post) {

        openPostList(board, -1, title, type, post);
    }

    private void confirmMoveBoard(int i, int j) {

        // Runs the move on a ContextWorker bound to the current session instead of calling the
        // session directly from the drop callback.
        ContextWorker.execute3(getSessionState(), this, () -> moveBoard(i, j));
    }

    private void openBoard(String board, int index, String title, PageType type) {

        openPostList(board, index, title, type, null);
    }

    /**
     * Without a pending shortcut it loads whatever tab is current. With one, it opens that board,
     * together with a post if the intent carries one, and then clears the pin so later calls fall
     * back to the tab.
     */
    private void loadInitialPage() {

        AppLog.verbose(toString(), "Initialing loading");
        if (shortcutPin == null) {
            restoreTab(viewPager.getCurrentItem());
        }
        else {
            String post = getIntent().getStringExtra("post");
            if (post == null) {
                openBoardByName(shortcutPin, "", PageType.Class);
            }
            else {
                // Removed before opening so a later loadInitialPage or a recreated activity does
                // not open the same post again.
                getIntent().removeExtra("post");
                openBoardWithPost(shortcutPin, "", PageType.Class, post);
            }
            shortcutPin = null;
        }
    }

    /**
     * Positive answer after creating an account: drops the connection and shows the login dialog
     * without the stored skip extras.
     */
    private void onReloginConfirmed(DialogInterface dialog, int which) {

        getSessionState().disconnect(true);
        showLoginDialog(false);
    }

    private void openPostList(String board, int index, String title, PageType type, String post) {

        // List type 2, with the web flag added through ListTypes when the session is in browse
        // mode.
        Intent intent = PostListActivity.buildPostListIntent(this, board, type, index, title, ListTypes.withWebFlag(2, getSessionState()
                .isBrowseMode()));
        // Only a post link adds the extra and saves the extras under this activity's name with a
        // navigation tag; plain board opens skip both.
        if (post != null) {
            intent.putExtra("post", post);
            MoPttActivity.onSaveExtras(intent.getExtras(), getClass().getSimpleName(), "NavigateToPostList");
        }
        startActivity(intent);
    }

    /**
     * Runs on the thread started by onBackPressed. The 1.5 s sleep is the window in which a second
     * press exits. An interrupt skips cancelling the toast but still disarms the flag.
     */
    private void delayedDismiss(Toast toast) {

        try {
            Thread.sleep(1500L);
            toast.cancel();
        }
        catch (InterruptedException ignored) {}
        backPressedOnce = false;
    }

    private void openBoardByName(String board, String title, PageType type) {

        openBoard(board, -1, title, type);
    }

    /**
     * Only logs the outcome; a denial changes nothing else.
     */
    private void onNotificationPermissionResult(Boolean granted) {

        if (granted) {
            AppLog.verbose(toString(), "Notification permission granted");
        }
        else {
            AppLog.verbose(toString(), "Notification permission denied");
        }
    }

    private void openRecentBoards() {

        Intent intent = BoardListActivity.buildIntent(this, "最近瀏覽", -1, PageType.None, "", false);
        intent.putExtra("recent", true);
        startActivity(intent);
    }

    /**
     * Callback of searchBoards. The adapter's search flag is turned off first in every case.
     * Results are shown only if the favourites view is still in search mode with non-empty text,
     * so a late answer does not refill a cleared search. An error leaves the list untouched.
     */
    private void onSearchResult(BoardListAdapter adapter, BoardSearchResult result, Exception error) {
        adapter.setSearchEnabled(false);

        if(error == null) {

            if(!pagerController.getFavoritesView().isSearchMode()) {
                return;
            }
            if(pagerController.getFavoritesView().getSearchText().isEmpty()) {
                return;
            }
            pagerController.getFavoritesView().getListView().setSearchResults(result.boards);
        }
    }

    private void openSettings() {

        Intent intent = new Intent(this, SettingsActivity.class);
        // Request 4083: a RESULT_OK return recreates this activity so changed settings take
        // effect.
        startActivityForResult(intent, 4083);
    }

    private void confirmLogout(String message) {

        logout(message, true);
    }

    /**
     * Reads and strips both shortcut extras so they are handled once. Returns true only when a
     * server index was given, after storing it as the login server; the pin alone is just kept in
     * shortcutPin. Example: pin set and server 2 stores server 2 and returns true, and onPageReady
     * then disconnects so the next login uses server 2.
     */
    private boolean handleShortcutIntent(Intent intent) {

        shortcutPin = intent.getStringExtra("pin");
        int serverIdx = intent.getIntExtra("server", -1);
        intent.removeExtra("pin");
        intent.removeExtra("server");
        if (serverIdx != -1) {
            appSettings.setLoginServer(serverIdx);
            return true;
        }

        return false;
    }

    /**
     * With a message and a session that is not in browse mode it only asks for confirmation, and
     * confirming calls back with a null message, which takes the first branch. That branch cancels
     * the current task, releases the mixed-mode connection, ends the session and forgets
     * credentials unless remembering is on. It then shows the login dialog when alert is true,
     * otherwise it finishes the activity.
     */
    private void logout(String message, boolean alert) {

        if (getSessionState().isBrowseMode() || message == null) {
            releaseTask();
            MixModeClient.releaseConnection();
            SessionManager.getInstance().logout();
            if (!hasSavedCredentials()) {
                saveUsername(null);
                savePassword(null);
            }

            if (alert) {
                showLoginDialog(false);
            }
            else {
                finishActivity();
            }
        }
        else {

            DialogHelper.showDialog(this, message, "啊哈！", 3, (dialog, which) -> onLogoutConfirmed(alert, dialog, which), null);
        }
    }

    private void onLogoutConfirmed(boolean alert, DialogInterface dialog, int which) {

        // -1 is DialogInterface.BUTTON_POSITIVE; any other button leaves the session as it is.
        if (which == -1) {
            logout(null, alert);
        }
    }

    private void onHotBoardsClick(View view) {

        openHotBoards();
    }

    private void onPostListClick(View view) {

        PostListActivity.openHotPosts(this);
    }

    private void onMainPostsClick(View view) {

        openMainPostList();
    }

    private void onSettingsClick(View view) {

        openSettings();
    }

    private void onRecentClick(View view) {

        openRecentBoards();
    }

    private void onSearchClick(View view) {

        openBoardSearch();
    }

    private void onAboutClick(View view) {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Switches between servers 1 and 2: a current 1 becomes 2 and any other value becomes 1. It
     * then logs in with the credentials saved for the newly chosen server, since the getters read
     * the server just stored.
     */
    private void onQuickLoginClick(View view) {

        freshLogin = true;
        int loginServer = appSettings.getLoginServer() == 1 ? 2 : 1;
        appSettings.setLoginServer(loginServer);
        SessionManager.getInstance().logout();
        loginWithServer(loginServer, getSavedUsername(), getSavedPassword(), false);
    }

    /**
     * A server PttClient rejects falls back to 1 before it is stored, so the saved credentials and
     * the login refer to the same index. Disconnecting first makes login3's compute open a fresh
     * connection.
     */
    private void loginWithServer(int loginServer, String username, String password, boolean rememberPassword) {

        if (!PttClient.isValidServer(loginServer)) {
            loginServer = 1;
        }
        appSettings.setLoginServer(loginServer);
        getSessionState().disconnect(true);
        login(loginServer, username, password, rememberPassword);
    }

    private void onMyAccountClick(View view) {

        loadUserInfo();
    }

    private void onVerificationClick(View view) {

        AccountVerifyDialog dialog = new AccountVerifyDialog();
        dialog.show(getSupportFragmentManager(), "AccountVerificationDialog");
    }

    /**
     * A null active network counts as offline. When offline, the message's dismiss listener opens
     * the login dialog with skipping allowed.
     */
    private boolean checkNetwork() {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnectedOrConnecting()) {
            DialogHelper.showMessageWithListener(this, "使用Mo PTT必須啟用網路連線，請檢查後再試一次！", "唉呀！", 1, this::onLoginDialogDismissed);
            return false;
        }
        return true;
    }

    private void onNewAccountClick(View view) {

        Intent intent = new Intent(this, NewAccountActivity.class);
        intent.putExtra("enterCode", true);
        // Request 4080: a RESULT_OK return asks the user to log in again through
        // onReloginConfirmed.
        startActivityForResult(intent, 4080);
    }

    /**
     * Fetches announcements at most once per activity instance; the flag is set as soon as the
     * asynchronous fetch starts, so repeated onPageReady calls do not fetch again.
     */
    private void initPushService() {

        if (pushInitialized) {
            return;
        }
        AnnouncementItem.fetchAnnouncements(true, this::initPushServices);
        pushInitialized = true;
    }

    private void onTalkClick(View view) {

        Intent intent = new Intent(this, TalkListActivity.class);
        intent.putExtra("session", MoTalkService.createSession(getSessionState().account));
        startActivity(intent);
    }

    private void finishActivity() {

        finish();
    }

    private void onChatClick(View view) {

        MoChatActivity.launch(this);
    }

    private void onPollClick(View view) {

        openPolls();
    }

    private void loadInitialPageIfNeeded() {
        loadInitialPage();
    }

    private void onRandomChatClick(View view) {

        startActivity(new Intent(this, RandomChatActivity.class));
    }

    /**
     * Wraps the BoardPagerAdapter in a LoopPagerAdapter so the pager loops, and ties both page
     * indicators to it. Startup page setting 0 or 1 selects that page; any other value leaves the
     * pager's default.
     */
    private void initViews() {

        pageIndicator = findViewById(R.id.pageIndicator);
        MoPttPageIndicatorCircle circlePageIndicator = findViewById(R.id.circlePageIndicator);
        viewPager = findViewById(R.id.viewPager);

        pagerController = new BoardPagerAdapter(this, viewPager);

        CustomViewPager.LoopPagerAdapter loopPagerAdapter = viewPager.new LoopPagerAdapter(pagerController);

        viewPager.setAdapter(loopPagerAdapter);
        viewPager.setOffscreenPageLimit(0);
        viewPager.addPageListener(this);

        pageIndicator.setCircle(circlePageIndicator);
        pageIndicator.setViewPager(viewPager);

        if (appSettings.getStartupPage() == 0) {
            viewPager.setCurrentItem(0);
        }
        else if (appSettings.getStartupPage() == 1) {
            viewPager.setCurrentItem(1);
        }

        // Every change of the favourites search text goes to onBoardSearchChanged, which searches
        // again or clears the results.
        pagerController.getFavoritesView().changeListener = (sender, value) -> onBoardSearchChanged(sender, (Boolean) value);
    }

    private void onBookmarksClick(View view) {

        startActivity(new Intent(this, BookmarksActivity.class));
    }

    /**
     * Does nothing while any board or login work is in flight. onResult clears the busy state
     * before its other checks, so the cancel and error paths also release it. Only a non-null
     * result is shown and marks categories as loaded.
     */
    private void loadBoardClasses() {

        if (loadingBoards) {
            return;
        }
        loadingBoards = true;
        showProgressWithCancel("取得分類看板列表...", true);
        ContextWorker task = new ContextWorker(getSessionState(), this)
        {
            @Override
            protected void compute(ArgHolder out) throws WatchTimeoutException {

                out.setValue(((EmailVerifyPage) getSession()).getClassBoards());
            }

            @Override
            protected void onResult(Result result) {

                currentTask = null;
                loadingBoards = false;
                dismissProgress();
                if (isCancelled()) {
                    AppLog.verbose(toString(), "Loading class process cancelled");
                    return;
                }
                if (result.getError() != null || result.getValue() == null) {
                    return;
                }
                pagerController.getCategoryView().showBoards((Board[])result.getValue());
                classBoardsLoaded = true;
            }
        };
        currentTask = task;
        task.execute2();
    }

    /**
     * Reads the tapped item through the list's input adapter and opens it as a favourite.
     */
    private void onBoardItemClick(AdapterView view, View itemView, int position, long id) {

        BoardListAdapter adapter = (BoardListAdapter)((BoardListView)view).getInputAdapter();
        Object o = adapter.getItem(position);
        Board board = (Board)o;
        openBoardFromList(PageType.Favorite, board);
    }

    /**
     * Unlike loadBoardClasses it starts without checking loadingBoards and sets the flag itself.
     * On success it clears freshLogin and pendingReload even when the list is null. A non-null
     * list fills the view and the shared BoardPagerAdapter list and, if a search is active,
     * filters again and repeats the search against the new boards.
     */
    private void loadFavorites() {

        if (freshLogin) {
            ActivityProgressKt.showLoadingOverlay(this, "取得我的最愛看板列表...");
        }
        else {
            ActivityProgressKt.showTopProgress(this, "取得我的最愛看板列表...", true);
        }
        loadingBoards = true;

        ContextWorker c = new ContextWorker(getSessionState(), this)
        {
            @Override
            protected void compute(ArgHolder out) throws WatchTimeoutException {

                loginStatistics.setSize(1);
                out.setValue(((EmailVerifyPage)getSession()).getFavoriteBoards());
            }

            @Override
            protected void onResult(Result result) {

                currentTask = null;
                loadingBoards = false;
                dismissProgress();
                if (isCancelled()) {
                    AppLog.verbose(toString(), "Loading favorites process cancelled");
                    return;
                }
                if (result.getError() != null) {
                    return;
                }
                freshLogin = false;
                pendingReload = false;
                if (result.getValue() != null) {
                    pagerController.getFavoritesView().getListView().setBoards((Board[])result.getValue());
                    BoardPagerAdapter.setBoards((Board[])result.getValue());
                    favoritesLoaded = true;
                    if (pagerController.getFavoritesView().isSearchMode()) {
                        String search = pagerController.getFavoritesView().getSearchText();
                        ((BoardListAdapter)pagerController.getFavoritesView().getListView().getInputAdapter())
                                .filterBoards(search);
                        searchBoards(search);
                    }
                }
            }
        };
        currentTask = c;
        c.execute2();
    }

    private void onBoardSelected(Object sender, Board board) {

        openBoardFromList(PageType.Class, board);
    }

    /**
     * login and login2 only fill in defaults: first attempt (0) and no login status carried over.
     */
    private void login(int server, String username, String password, boolean rememberPassword) {

        login2(server, username, password, rememberPassword, 0);
    }

    private void enterEditMode() {

        Toast.makeText(this, "按返回鍵結束編輯模式", Toast.LENGTH_SHORT).show();
        viewPager.setPagingEnabled(false);
    }

    private void login2(int server, String username, String password, boolean rememberPassword, int loginAttempt) {

        login3(server, username, password, rememberPassword, loginAttempt, null);
    }

    private void exitEditMode() {

        viewPager.setPagingEnabled(true);
    }

    /**
     * Every login goes through here. It returns early when offline or while another login runs. On
     * the UI thread it resets the board state, clears both lists, marks the client stale and shows
     * the overlay. The worker connects if needed and logs in, and onResult then runs the Runnable
     * that compute chose. Retries call back into login3 with the stored login status.
     */
    private void login3(int server, String username, String password, boolean rememberPassword, int loginAttempt, PttClient.LoginStatus loginStatus) {

        if (!checkNetwork()) {
            return;
        }
        if (loginState == 1) {
            return;
        }
        if(cachedLoginResult == null) {
            cachedLoginResult = appSettings.getLogoutOthers();
        }

        // Foreground mode is switched on only for server 5 and off for every other server.
        getPttController().setForeground(server == 5);

        pagerController.getMainMenuView().loadMenu(server);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(2130968675, value, true);
        // The overlay says it is connecting while the client has no connection yet; otherwise it
        // names the server being logged into.
        Progress progress = ActivityProgressKt.showLoadingOverlay(this, !getPttController().getClient().isConnected() ? "連線 PTT 伺服器..." : "登入" + PttClient.getServerName(server) + "...");
        classBoardsLoaded = false;
        favoritesLoaded = false;
        pagerController.getFavoritesView().clear();
        pagerController.getCategoryView().clear();
        getPttController().markClientStale();
        // In browse mode the controller can refresh boards by itself; its listener invalidates the
        // favourites adapter through runOnUiThread, because views may only change on the UI
        // thread.
        if (getSessionState().isBrowseMode()) {
            ((BrowseController)getSessionState()).setRefreshListener(new BrowseController.RefreshListener()
            {
                void invalidateBoards() {

                    BoardListAdapter adapter = (BoardListAdapter)pagerController.getFavoritesView().getListView().getInputAdapter();
                    adapter.notifyDataSetInvalidated();
                }

                @Override
                public void onRefreshed()
                {
                    MainActivity.this.runOnUiThread(() -> invalidateBoards());
                }
            });
        }

        ContextWorker c = new ContextWorker(getSessionState(), this)
        {
            // Called from the connect callback on the worker thread, so it posts to the UI thread;
            // on a retry it puts a connection-failed note before the description of the config
            // being tried.
            private void updateSubtitle(Progress progress, ConnectionConfig config, boolean isRetry) {

                MainActivity.this.runOnUiThread(() -> progress.setSubtitle((isRetry ? "連線失敗，嘗試" : "") + config.describe()));
            }

            // Runs on the UI thread through the Runnable from compute. Shortcut launches skip the
            // new-mail dialog and the one-time Websocket tip (shown only on SSH connections) and
            // go straight to the board.
            private void onServerReady(EmailVerifyPage session) {

                if (shortcutPin == null) {
                    showNewMailDialog();
                    if (session.getConnectionConfig().getType() == ConnectionType.SSH) {
                        Tutorial.getSharedInstance()
                                .showOnce(MainActivity.this, Tutorial.Key.EnableWebsocket.name(), "新增「Websocket 安全連線」選項，請至「設定」頁面更改「連線方式」啟用", "新功能");
                    }
                }
                loadInitialPage();
            }

            // Starts the login again with the status captured before disconnecting, keeping the
            // same attempt count.
            private void retryAfterReLogin(int server, String username, String password, boolean rememberPassword, int loginAttempt, PttClient.LoginStatus loginStatus) {

                AppLog.debug(getTag(), "Got ReLoginWithSameAccountStatus, retrying connection...");
                login3(server, username, password, rememberPassword, loginAttempt, loginStatus);
            }

            // Disconnects and tries again with the attempt count plus one. compute stops producing
            // this retry once the count reaches 50, so at most 50 overload retries follow the
            // first attempt.
            private void retryOverloaded(EmailVerifyPage session, int server, String username, String password, boolean rememberPassword, int loginAttempt) {

                session.disconnect(true);
                AppLog.debug(getTag(), "System overloading, retrying connection...");
                login3(server, username, password, rememberPassword, loginAttempt + 1, session.getLoginStatus());
            }

            // Whichever button closes the error, the session is dropped and the login dialog opens
            // with skipping allowed.
            private void onConfirmReconnect(EmailVerifyPage session, DialogInterface dialog, int which) {

                session.disconnect(true);
                showLoginDialog(true);
            }

            // For the temporary-ban message it also disconnects, on its own thread so the UI
            // thread does not wait for the network.
            private void showLoginError(boolean attemptLogin, EmailVerifyPage session, String message) {

                if (attemptLogin) {
                    new Thread(() -> session.disconnect(true)).start();
                }
                DialogHelper.showMessageWithListener(MainActivity.this, message, "唉呀！", 1, (di, which) -> onConfirmReconnect(session, di, which));
            }

            @Override
            protected void compute(ArgHolder out) throws IOException {

                // Runs on the worker thread. Only a session without a connection connects here: it
                // is reset, given any carried-over login status and connected with the configured
                // connection type. connect returns an error string, or null on success.
                EmailVerifyPage session = (EmailVerifyPage)getSession();
                String errorMsg = null;
                if (!session.isConnected()) {
                    session.disconnect(true);
                    if (loginStatus != null) {
                        session.setLoginStatus(loginStatus);
                    }
                    errorMsg = session.connect(ConnectionConfig.create(server, SettingsExtKt.getConnectionType(appSettings)),
                            (config, isRetry) -> updateSubtitle(progress, config, isRetry));
                    loginStatistics.setSize(0);
                }
                // Cancellation is checked after every blocking step; markHandled sets no Runnable,
                // so onResult has nothing to run.
                if (isCancelled()) {
                    out.markHandled();
                    return;
                }
                if (errorMsg == null){

                    // Callbacks that the login code invokes on the worker thread while the login
                    // is in progress.
                    PttClient2.CallbackWrapper wrapper = new PttClient2.CallbackWrapper()
                    {
                        // Used when the login needs the user to verify. After a 1 s pause it marks
                        // auto-login as done and creates a fresh event. It then shows the contact
                        // dialog on the UI thread and runs the action on a new thread once the
                        // event is set, so this call returns without waiting.
                        @Override
                        public void invokeAction(String msg, Function0 action)
                        {
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ignored) {}
                            autoLoginDone = true;
                            // Created before the prompt appears so that a result for request code
                            // 3 finds this event to set.
                            resetEvent = new AutoResetEvent(false);
                            MainActivity.this.runOnUiThread(() -> showVerificationPrompt(msg));
                            new Thread(() -> waitAndInvoke(action)).start();
                        }

                        // Asks whether to drop other sessions on the same account: a cached answer
                        // is passed straight on, otherwise a dialog answers true only for the
                        // positive button.
                        @Override
                        public void invokeWith(Function1 callback)
                        {
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ignored) {}
                            if (cachedLoginResult != null) {
                                callback.invoke(cachedLoginResult);
                            }
                            else {
                                MainActivity.this.runOnUiThread(() -> confirmDeletion(callback));
                            }
                        }

                        private void showVerificationPrompt(String msg)
                        {
                            // Request code 3 ties the verification screen's result to
                            // onActivityResult, which sets resetEvent.
                            EmailVerificationActivity.VerificationLauncher.showContactOnLoginDialog(MainActivity.this, msg, 3);
                        }

                        // Blocks until the verification activity reports back
                        private void waitAndInvoke(Function0 action)
                        {
                            try {
                                resetEvent.waitOnce();
                            }
                            catch (Exception ignored) {} // a WatchTimeoutException, thrown unchecked from Kotlin
                            // The action runs whether the wait ended because the event was set or
                            // because it threw.
                            action.invoke();
                        }

                        // If the dialog cannot be shown, the callback gets true, so the other
                        // sessions are dropped.
                        private void confirmDeletion(Function1 callback)
                        {
                            try {
                                DialogHelper.showMessageWithListener(MainActivity.this, "您想刪除其他重複登入的連線嗎？", "哎唷！", 3,
                                        (di, which) -> callback.invoke(which == -1));
                            }
                            catch (Exception e) {
                                callback.invoke(Boolean.TRUE);
                            }
                        }
                    };

                    // Returns null on success or the server's message text, which the branches
                    // below match exactly.
                    errorMsg = session.login(username, password, true, wrapper);
                }
                if (errorMsg == null) {
                    if (isCancelled()) {
                        out.markHandled();
                        return;
                    }
                    // Success is handed back as a Runnable instead of being run here, because
                    // onServerReady touches views and must run on the UI thread in onResult.
                    Runnable action = () -> onServerReady(session);
                    out.setValue(action);
                    return;
                }

                if (isCancelled()) {
                    out.markHandled();
                    return;
                }
                if (errorMsg.equals("Please re-login again")) {
                    // The status is read before the disconnect and then handed to the retry, which
                    // keeps the same attempt count.
                    PttClient.LoginStatus status = session.getLoginStatus();
                    session.disconnect(true);
                    Runnable action = () -> {
                        retryAfterReLogin(server, username, password, rememberPassword, loginAttempt, status);
                    };
                    out.setValue(action);

                }
                else if (errorMsg.equals("PTT公告\n目前系統負荷過重，請稍後再嘗試登入，造成不便敬請見諒 x_x") && loginAttempt < 50) {
                    // Server overloaded: retry after a short pause, up to 50 attempts
                    try {
                        // The pause blocks this worker thread, so each overload retry starts at
                        // least 300 ms after the failed attempt.
                        Thread.sleep(300L);
                    }
                    catch (InterruptedException ignored) {}
                    Runnable action = () -> {
                        retryOverloaded(session, server, username, password, rememberPassword, loginAttempt);
                    };
                    out.setValue(action);
                }
                else {

                    // Only the temporary-ban message also makes showLoginError disconnect; any
                    // other message just shows the error dialog.
                    boolean attemptLogin = errorMsg.equals("PTT 偵測到連線異常或連續登入，已暫時禁止此帳號登入。\n\n請過一段時間再登入，並避免在短時間內反覆登入。");
                    String message = errorMsg;
                    Runnable action = () -> {
                        showLoginError(attemptLogin, session, message);
                    };
                    out.setValue(action);
                }
            }

            @Override
            protected void onResult(Result result) {

                // Reset before the staleness checks so a new login can start even when this result
                // is ignored.
                loginState = 0;
                PttClient session = (EmailVerifyPage)getSession();
                // A later login has replaced currentTask, so this result is stale and must not
                // touch the shared state.
                if (currentTask != this) {
                    return;
                }
                currentTask = null;
                loadingBoards = false;
                if (session != getSession()) {
                    return;
                }
                dismissProgress();
                // A cancelled login that did get in is disconnected so no half-used session
                // remains.
                if (isCancelled()) {
                    if (session.isLoggedIn()) {
                        session.disconnect(true);
                    }
                    AppLog.verbose(toString(), "Login process cancelled");
                    return;
                }
                // A worker error goes back to the login dialog with skipping allowed.
                if (result.getError() != null) {
                    showLoginDialog(true);
                    return;
                }
                // Credentials are saved only when the session is logged in, remembering is on for
                // this server, the caller asked for it and the server needs an account; automatic
                // logins pass false, so they never rewrite them.
                if (session.isLoggedIn() && hasSavedCredentials() && rememberPassword && PttClient.requiresAccount(server)) {
                    saveUsername(username);
                    savePassword(password);
                }
                // Both menu entries start hidden and are shown again below only for accounts whose
                // registration is not complete.
                pagerController.getMainMenuView().setRegisterVisible(false);
                pagerController.getMainMenuView().setEnterValidationVisible(false);

                // The checks are ordered: needsRegistration comes before registrationRejected,
                // which comes before registrationPending. Example: isRegistered false,
                // registrationPending true and no other flags gives only the queue-position toast
                // and keeps the register entry hidden.
                if (session.supportsRegistration()) {
                    if (session.isConnected()) {
                        PttClient.LoginStatus status = ((EmailVerifyPage)getSession()).getLoginStatus();
                        if (status != null && !status.isRegistered) {
                            if (status.needsRegistration) {
                                pagerController.getMainMenuView().setRegisterVisible(true);
                                if (status.codeVerificationDenied) {
                                    String msg = "您不被允許使用認證碼認證。請填寫註冊申請單\n如果您之前曾使用 email 等認證方式通過註冊認證但又看到此訊息，代表您的認證由於資料不完整已被取消 (常見於申請開新看板的板主)";
                                    DialogHelper.showMessage(MainActivity.this, msg, "唉呀！", 1);
                                }
                                else {
                                    String msg = "您目前尚未通過註冊認證程序，請進行認證程序以獲得進階使用權力。\n\n如果您之前曾使用 email 等認證方式通過註冊認證但又看到此訊息，代表您的認證由於資料不完整已被取消 (常見於申請開新看板的板主)\n\n【如何進行帳號認證】\n1. 用一般電腦或其他有實體鍵盤的裝置開啟網頁 https://term.ptt.cc\n2. 登入您的帳號\n3. 主選單 > 個人設定區 > 新增帳號認證";
                                    DialogHelper.showMessage(MainActivity.this, msg, "唉呀！", 1);
                                }
                            }
                            else if (status.registrationRejected) {
                                pagerController.getMainMenuView().setRegisterVisible(true);
                                String msg = "前次註冊單審查失敗，請進入信箱查看退回原因並依照指示重新正確填寫註冊單\n\n【如何進行帳號認證】\n1. 用一般電腦或其他有實體鍵盤的裝置開啟網頁 https://term.ptt.cc\n2. 登入您的帳號\n3. 主選單 > 個人設定區 > 新增帳號認證";
                                DialogHelper.showMessage(MainActivity.this, msg, "唉呀！", 1);
                            }
                            else if (status.registrationPending) {
                                String msg = "您的註冊申請單尚在處理中(處理順位:" + status.queuePosition + ")，請耐心等候~";
                                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // Runs the Runnable chosen in compute (load the page, retry or show an error)
                // after the registration notices; a compute that marked the result handled set
                // none, so nothing runs.
                if (result.getValue() instanceof Runnable) {
                    Runnable action = (Runnable)result.getValue();
                    action.run();
                }
                // Reached after every result that is current, not cancelled and free of worker
                // errors, including the ones that only start a retry.
                checkNotificationPermission();
            }
        };
        // Set before execute2 so that another login3 call or a board tap during startup already
        // sees the work in progress.
        currentTask = c;
        loginState = 1;
        loadingBoards = true;
        c.execute2();
    }

    private void onLogoutClick(View view) {

        confirmLogout("確定要登出嗎？");
    }

    private void openBoardSearch() {

        Intent intent = new Intent(this, BoardListActivity.class);
        intent.putExtra("search", true);
        startActivityForResult(intent, 4085);
    }

    /**
     * An empty search text clears the results instead of searching; nothing happens outside search
     * mode.
     */
    private void onBoardSearchChanged(Object sender, Boolean changed) {

        if (pagerController.getFavoritesView().isSearchMode()) {
            String search = pagerController.getFavoritesView().getSearchText();
            if (search.isEmpty()) {
                pagerController.getFavoritesView().getListView().setSearchResults(null);
                return;
            }
            searchBoards(search);
        }
    }

    private void openBoardList(String category, int index, String title, PageType type) {

        openBoardListActivity(category, index, title, type, false);
    }

    /**
     * Only in portrait: the app bar takes the given colour while the menu is visible and turns
     * transparent (0) when it is hidden.
     */
    private void updateMenuColor(AppBar appBar, int color, boolean b) {

        if (!isPortrait()) {
            return;
        }
        int targetColor = color;
        if (!b) {
            targetColor = 0;
        }
        appBar.setBackgroundColor(targetColor);
    }

    /**
     * Favourite lists open without waiting for a result; other types use request 4085, and a
     * RESULT_OK return reloads favourites or marks them for reload.
     */
    private void openBoardListActivity(String category, int index, String title, PageType type, boolean inputMode) {

        Intent intent = BoardListActivity.buildIntent(this, category, index, type, title, inputMode);
        if (type == PageType.Favorite) {
            startActivity(intent);
            return;
        }
        startActivityForResult(intent, 4085);
    }

    private void removeFavoriteBoard(Board board) {

        getSessionState().removeFavorite(board.Name, board.Index);
    }

    private void openHotBoards() {

        openBoardListActivity("熱門看板", -1, "", PageType.None, true);
    }

    /**
     * Refuses to open anything while lists load. On server type 1, normal boards and folders are
     * first reported through MoPttService. Normal and searched boards are added to the recent list
     * and opened, Hot by name only and the others with their index. Folders and classes open a
     * nested board list, Line entries are ignored without a message, and any other type gets a
     * not-supported message.
     */
    private void openBoardFromList(PageType type, Board board) {

        if (board == null) {
            return;
        }
        if(loadingBoards) {
            DialogHelper.showMessage(this, "正在載入看板列表，請稍候！", "哎唷！", 1);
            return;
        }
        if (getSessionState().getServerType() == 1 && (board.Type == BoardType.Normal || board.Type == BoardType.Folder)) {
            new MoPttService().reportBoard(board, null, type);
        }
        if (board.Type == BoardType.Normal || board.Type == BoardType.Searched) {
            appSettings.addRecentBoard(board);
            if (type == PageType.Hot) {
                openBoardByName(board.Name, board.Description, type);
            }
            else {
                openBoard(board.Name, board.Index, board.Description, type);
            }
        }
        else if (board.Type == BoardType.Folder) {
            openBoardList(board.Name, board.Index, board.Description, type);
        }
        else if (board.Type == BoardType.Class) {
            openBoardList(board.getDisplayName(), board.Index, board.Description, type);
        }
        else if (board.Type != BoardType.Line) {
            DialogHelper.showMessage(this, "目前尚未支援此看板類型喔！", "唉呀！", 1);
        }
    }

    /**
     * Dismiss listener of the offline message: reopens the login dialog with skipping allowed.
     */
    private void onLoginDialogDismissed(DialogInterface dialog, int which) {

        showLoginDialog(true);
    }

    /**
     * Shows each fetched announcement in turn through AnnouncementDialogs.
     */
    private void initPushServices(AnnouncementItem[] items) {

        for (AnnouncementItem ann : items) {

            AnnouncementDialogs.showAnnouncement(this, ann);
        }
    }

    /**
     * The worker fetches the account details; an error goes to onRestoreError and a result opens
     * the user info screen.
     */
    private void loadUserInfo() {

        showProgress("請稍候...");
        ContextWorker task = new ContextWorker(getSessionState(), this)
        {
            @Override
            protected void compute(ArgHolder out) throws WatchTimeoutException {

                out.setValue(((EmailVerifyPage)getSession()).getUserInfo());
            }

            @Override
            protected void onResult(Result result) {

                currentTask = null;
                dismissProgress();
                if (isCancelled()) {
                    return;
                }
                if (result.getError() != null) {
                    onRestoreError(result.getError());
                    return;
                }
                UserInfo userInfo = (UserInfo)result.getValue();
                UserInfoActivity.start(MainActivity.this, userInfo, "我的帳號");
            }
        };
        currentTask = task;
        task.execute2();
    }

    /**
     * Opens the poll list only when the session manager reports a poll session; otherwise the tap
     * does nothing.
     */
    void openPolls() {

        if (SessionManager.getInstance().isSessionOfType(CacheType.Poll)) {
            startActivity(new Intent(this, PollListActivity.class));
        }
    }

    /**
     * Callback after adding a favourite: dismisses the add progress before loadFavorites shows its
     * own.
     */
    private void reloadFavorites() {

        dismissProgress();
        loadFavorites();
    }

    private void addFavoriteBoard(Board board) {

        getSessionState().addFavorite(board.Name, board.Index);
    }

    /**
     * Not forced, so lists that are already loaded are not fetched again.
     */
    private void restoreTab(int position) {

        selectPage(position, false);
    }

    /**
     * The searcher is created on first use and reused, bound to the session that was current when
     * it was created.
     */
    private void searchBoards(String input) {

        if (searchService == null) {
            searchService = new BoardSearcher(this, getSessionState(), BoardType.Searched, true);
        }
        BoardListAdapter adapter = (BoardListAdapter)pagerController.getFavoritesView().getListView().getInputAdapter();
        adapter.setSearchEnabled(true);

        searchService.search(input, false, (searchResult, e) -> onSearchResult(adapter, searchResult, e));
    }

    /**
     * Only in search mode: removes the filter, leaves search mode, empties the box and turns the
     * adapter's search flag off.
     */
    private void clearSearch() {

        if (pagerController.getFavoritesView().isSearchMode()) {
            BoardListAdapter adapter = (BoardListAdapter)pagerController.getFavoritesView().getListView().getInputAdapter();
            adapter.filterBoards(null);
            pagerController.getFavoritesView().setSearchMode(false);
            pagerController.getFavoritesView().getSearchBox().setText("");
            adapter.setSearchEnabled(false);
        }
    }

    /**
     * Credentials are stored per login server, so every read and write here uses the server
     * currently selected in settings; changing that server changes which username and password
     * these return.
     */
    String getSavedPassword() {

        String password = appSettings.getPassword(appSettings.getLoginServer());
        return password;
    }

    /**
     * Servers that need no account get no stored password, so the write is skipped for them.
     */
    void savePassword(String arg) {

        if (!PttClient.requiresAccount(appSettings.getLoginServer())) {
            return;
        }
        appSettings.setPassword(appSettings.getLoginServer(), arg);
    }

    boolean hasSavedCredentials() {

        return appSettings.isRemember(appSettings.getLoginServer());
    }

    String getSavedUsername() {

        String username = appSettings.getUsername(appSettings.getLoginServer());
        return username;
    }

    /**
     * Skipped for servers that need no account, the same as savePassword.
     */
    void saveUsername(String arg) {

        if (!PttClient.requiresAccount(appSettings.getLoginServer())) {
            return;
        }
        appSettings.setUsername(appSettings.getLoginServer(), arg);
    }

    /**
     * Increments the launch counter every time the activity is created, then builds the pager and
     * connects the list and menu callbacks. Menu items 14 to 16 are wired by item number through
     * setItemListener instead of a named setter.
     */
    public void initView() {

        setSkipWindowFitting(true);
        setContentView(2131558562);
        androidx.databinding.DataBindingUtil.bind(getContentView());
        appSettings = App.getInstance().getPreferences();
        SettingsExtKt.setAppLaunchCount(appSettings, SettingsExtKt.getAppLaunchCount(appSettings) + 1);
        AppLog.verbose(toString(), "App launch count: " + SettingsExtKt.getAppLaunchCount(appSettings));
        initViews();

        pagerController.getFavoritesView().getListView().setOnItemClickListener(this::onBoardItemClick);
        pagerController.getCategoryView().listener = (sender, item) -> onBoardSelected(sender, item);

        final MenuView menuView = pagerController.getMainMenuView();
        menuView.onDragStartListener = this::enterEditMode;
        menuView.onDragEndListener = this::exitEditMode;

        menuView.setLogoutListener(this::onLogoutClick);
        menuView.setPopularBoardListener(this::onHotBoardsClick);
        menuView.setPopularArticleListener(this::onPostListClick);
        menuView.setMailboxListener(this::onMainPostsClick);
        menuView.setSettingsListener(this::onSettingsClick);
        menuView.setRecentViewListener(this::onRecentClick);
        menuView.setSearchListener(this::onSearchClick);
        menuView.setAboutListener(this::onAboutClick);
        menuView.setSwitchListener(this::onQuickLoginClick);
        menuView.setMyAccountListener(this::onMyAccountClick);
        menuView.setAccountVerifyListener(this::onVerificationClick);
        menuView.setInputVerifyCodeListener(this::onNewAccountClick);
        menuView.setPersonalMessageListener(this::onTalkClick);
        menuView.setChatRoomListener(this::onChatClick);

        menuView.setItemListener(14, this::onPollClick);
        menuView.setItemListener(15, this::onRandomChatClick);
        menuView.setItemListener(16, this::onBookmarksClick);
    }

    /**
     * Closes any open dialogs first so only the login dialog remains; with allowSkip the extras
     * from the last login are passed back to it.
     */
    public void showLoginDialog(boolean allowSkip) {

        DialogHelper.dismissDialogs(this);
        LoginDialog.start(this, allowSkip ? loginExtras : null);
    }

    /**
     * Dispatches on request code; -1 is Activity.RESULT_OK. For 4084, RESULT_OK logs in with the
     * returned server and credentials, and any other result closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4084) {
            // Makes the onResume that follows skip its login logic, since this branch starts the
            // login itself.
            returningFromActivity = true;
            markInitialized();
            if (resultCode == -1) {
                pageIndicator.setCurrentPage(appSettings.getStartupPage(), false);
                loginExtras = data.getExtras();
                Bundle extras = loginExtras;
                int server = extras.getInt("server");
                String username = extras.getString("username");
                String password = extras.getString("password");
                freshLogin = true;
                // Choosing a different server drops any shortcut board; for server 5 an extra
                // message explains that the mode only allows reading.
                if (server != appSettings.getLoginServer()) {
                    shortcutPin = null;
                    if (server == 5) {
                        String msg = "在此模式下僅提供您閱讀文章的功能，您可以自由新增或刪除我的最愛中的項目。若要使用完整功能如推文、發文與信件，需先行註冊帳號後登入使用。";
                        DialogHelper.showMessage(this, msg, "啊哈！", 1);
                    }
                }
                loginWithServer(server, username, password, true);
            }
            else {
                finishActivity();
            }
        }
        else if (requestCode == 4085) {
            if (resultCode == -1) {

                // On the favourites page it reloads now; on any other page it defers through
                // pendingReload until favourites are selected.
                if (currentPage == 0) {
                    loadFavorites();
                }
                else {
                    pendingReload = true;
                }
            }
        }
        else if (requestCode == 4083) {
            if (resultCode == -1) {

                // Posted to the main looper so recreate runs after this callback has returned.
                new Handler(Looper.getMainLooper()).post(this::recreate);
            }
        }
        else if (requestCode == 4080) {
            if (resultCode == -1) {
                DialogHelper.showMessageWithListener(this, "請重新登入您的帳號", "啊哈！", 1, this::onReloginConfirmed);
            }
        }
        else if (requestCode == 4091) {
            if (resultCode == -1) {
                openPolls();
            }
        }
        else if (requestCode == 3) {
            // Releases the login thread waiting on email verification
            if (resetEvent != null) {
                // Wakes the helper thread from the verification step so the login can continue.
                resetEvent.set();
            }
        }
    }

    /**
     * Each press undoes one state, in this order: search, rearranging, the login overlay (asking
     * to leave or to cancel the login), a menu drag, and finally a two-press exit.
     */
    @Override
    public void onBackPressed() {

        if (currentPage == 0 && pagerController.getFavoritesView().isSearchMode()) {
            clearSearch();
        }
        else if (currentPage == 0 && isBoardRearranging()) {
            setRearrangeMode(false);
        }
        else if (ActivityProgressKt.hasLoadingOverlay(this)) {
            boolean loggedIn = getSessionState().isLoggedIn();
            String msg = loggedIn ? "確定要離開嗎？" : "要取消登入嗎？";
            // Logged out, the overlay belongs to a login, so confirming goes back to the login
            // dialog; logged in, confirming closes the activity.
            logout(msg, !loggedIn);
        }
        else if (viewPager.getCurrentItem() == 1 && pagerController.getMainMenuView().dragging) {
            pagerController.getMainMenuView().endDrag();
        }
        else if (!this.backPressedOnce) {
            this.backPressedOnce = true;
            // Duration 0 is Toast.LENGTH_SHORT; the dismissal thread below also disarms the flag
            // after 1.5 s.
            Toast toast = Toast.makeText(this, "再按一次返回鍵離開", 0);
            toast.show();
            new Thread(() -> {
                delayedDismiss(toast);
            }).start();
        }
        else {
            releaseTask();
            App.getInstance().exitApp(this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Items the base class does not handle are matched by id: 1 removes, 2 makes a home-screen
        // shortcut for and 0 adds the long-pressed favourite, found by its position in the context
        // menu info.
        boolean handled = super.onContextItemSelected(item);
        if (!handled) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (item.getItemId() == 1) {
                onBoardRemoveRequested(menuInfo.position);
                return true;
            }
            if (item.getItemId() == 2) {
                Board board = (Board) pagerController.getFavoritesView().getListView().getAdapter().getItem(menuInfo.position);
                pagerController.getFavoritesView().getListView().createShortcut(this, board);
                return true;
            }
            if (item.getItemId() == 0) {
                onBoardAddRequested(menuInfo.position);
                return true;
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle icicle) {

        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Base-class auto-login is switched off before super.onCreate runs; this activity starts
        // logins from onResume.
        setAutoLoginEnabled(false);
        super.onCreate(icicle);
        Bundle extras = getIntent().getExtras();
        if (extras != null && MoChatActivity.isMoChatBundle(extras)) {
            MoChatActivity.openFromBundle(extras, this);
        }
        // Registered in onCreate because the Activity Result API requires launchers to be
        // registered before the activity is started.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onNotificationPermissionResult);
        initView();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent i) {

        super.onNewIntent(i);
        // Kept as the current intent so that onResume and onPageReady read the new extras.
        setIntent(i);
        if (i.getBooleanExtra("IsBackFromConnClosed", false)) {
            markInitialized();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Paired with the register call in onResume, so badge events are delivered only while the
        // activity is in the foreground.
        EventBusWrapper.getInstance().unregister(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
        // Drops a pending post link so a restored activity does not open it again.
        getIntent().removeExtra("post");
    }

    /**
     * Decides what each return to the screen does. A return after a closed connection can force
     * the login dialog. A return from the login screen, or a running StateRestorer, skips the
     * rest. A logged-in session loads the first page if favourites are missing. Otherwise one
     * automatic login is tried per login cycle.
     */
    @Override
    protected void onResume() {

        super.onResume();
        EventBusWrapper.getInstance().register(this);
        pagerController.getFavoritesView().refresh();
        boolean backFromConnClosed = getIntent().getBooleanExtra("IsBackFromConnClosed", false);
        // Each one-shot extra is removed once read so a later resume does not see it again.
        getIntent().removeExtra("IsBackFromConnClosed");
        boolean allowAutoLogin = getIntent().getBooleanExtra("AllowAutoLogin", true);
        getIntent().removeExtra("AllowAutoLogin");
        if (backFromConnClosed) {
            AppLog.verbose(toString(), "Go back from connection closed");
            if (!allowAutoLogin) {
                showLoginDialog(false);
                return;
            }
        }

        if (returningFromActivity) {
            returningFromActivity = false;
            return;
        }
        if (StateRestorer.running) {
            return;
        }
        if (getSessionState().isLoggedIn()) {
            autoLoginDone = false;
            if (!favoritesLoaded && viewPager.getCurrentItem() == 0) {
                loadInitialPage();
            }
            showNewMailDialog();
            return;
        }
        if (!autoLoginDone) {
            freshLogin = true;
            // Automatic login is skipped when the intent or settings disallow it, or when the
            // session manager reports recent activity; the login dialog opens instead.
            if (!allowAutoLogin || !appSettings.isAutoLogin() || SessionManager.getInstance().isRecentlyActive()) {
                showLoginDialog(false);
            }
            else {

                boolean requiresAccount = PttClient.requiresAccount(appSettings.getLoginServer());
                int server = appSettings.getLoginServer();
                // Servers that need an account require a non-empty saved username and password;
                // servers that need none log in with null credentials.
                if (requiresAccount && getSavedUsername() != null && !getSavedUsername().isEmpty() && !getSavedPassword().isEmpty()) {
                    FirebaseCrashlytics.getInstance().setCustomKey("login_server", server);
                    loginWithServer(server, getSavedUsername(), getSavedPassword(), false);
                }
                else if (!requiresAccount) {
                    FirebaseCrashlytics.getInstance().setCustomKey("login_server", server);
                    loginWithServer(server, null, null, false);
                } else {
                    showLoginDialog(false);
                }
            }
        }
    }

    @Override
    public boolean onSearchRequested()
    {

        // Only the favourites page supports search; any other page declines the request.
        if (viewPager.getCurrentItem() == 0) {
            pagerController.getFavoritesView().setSearchMode(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onItemClick2(View view, int position) {

        // Position 0 leaves rearranging and enters search; position 1 leaves search and toggles
        // rearranging.
        if (position == 0) {
            setRearrangeMode(false);
            pagerController.getFavoritesView().setSearchMode(true);
            return;
        }
        if (position == 1) {
            clearSearch();
            setRearrangeMode(!isBoardRearranging());
        }
    }

    @Override
    protected boolean setupMenuPopup(AppBar appBarMenu, View view) {

        // Portrait shows a transparent bar with a text search item, landscape a coloured bar with
        // a search icon. The second item's text reflects whether dragging is on, and the
        // visibility listener, keyed by this activity's hash code, recolours the bar in portrait.
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(2130968647, value, true);
        int targetColor = value.data;

        if (isPortrait()) {
            appBarMenu.setBackgroundColor(0);
            appBarMenu.setAlwaysShowMenu(true);
            appBarMenu.addMenuItem(0, "搜尋");
        }
        else {
            appBarMenu.setBackgroundColor(targetColor);
            appBarMenu.setAlwaysShowMenu(false);
            appBarMenu.addIconButton(0, 2131231155, "搜尋");
        }
        String text = "調整看板順序";
        if (pagerController != null && pagerController.getFavoritesView().getListView()
                .isDragEnabled()) {
            text = "調整看板順序完成";
        }
        appBarMenu.addMenuItem(1, text);
        int hash = hashCode();

        appBarMenu.setVisibilityListener(hash, (b) -> updateMenuColor(appBarMenu, targetColor, b));

        return true;
    }

    @Override
    public void onPageSettled(int i) {

    }

    @Override
    public void onLoopPageScrolled(int position, float offset, int offsetPixels)
    {
    }

    @Override
    public void onLoopPageScrollStateChanged(int state) { }

    @Override
    public void onLoopPageSelected(int pageIndex)
    {

        // Loads the page only when logged in; the menu popup is enabled only on page 0, where
        // search and rearranging apply.
        currentPage = pageIndex;
        if (getSessionState().isLoggedIn()) {
            restoreTab(currentPage);
        }
        getMenuPopup().setEnabled(currentPage == 0);
    }

    private void showNewMailDialog() {

        if (getSessionState().hasNewMail()) {
            DialogHelper.showMessage(this, "你有新信件，請前往信箱頁面查看", "啊哈！", 1);
        }
    }

    /**
     * Boards that are already favourites are ignored. Adding runs on a worker, and reloadFavorites
     * runs once it finishes.
     */
    void onBoardAddRequested(int position) {

        final Board board = (Board)pagerController.getFavoritesView().getListView().getAdapter().getItem(position);
        if (!board.IsFavorite) {
            showProgressWithCancel("請稍候...", true);
            ContextWorker.executeWithCallback(getSessionState(), this, () -> addFavoriteBoard(board), this::reloadFavorites);
        }
    }

    /**
     * Out-of-range positions fall back to page 1. Loaded flags merge with what the views already
     * hold, and pendingReload makes favourites count as not loaded. Example: position 0 with a
     * loaded view and pendingReload true gives favoritesLoaded false, so loadFavorites runs. When
     * logged out, any page opens the login dialog.
     */
    private void selectPage(int position, boolean force) {

        if (position < 0 || position >= pagerController.getPageCount()) {
            position = 1;
        }
        favoritesLoaded |= pagerController.getFavoritesView().isLoaded();
        favoritesLoaded = favoritesLoaded & !pendingReload;
        classBoardsLoaded |= pagerController.getCategoryView().isRestored();
        if (getSessionState().isLoggedIn()) {

            if (position == 1) {
                View firstItem = pagerController.getMainMenuView().getGridView().getChildAt(0);
                if (firstItem != null) {
                    // Shown only when the menu grid has a first child to anchor the tip.
                    showTutorial(5L, "排列選單", "長按選單按鈕來自行排列選單順序", pagerController.getMainMenuView().getGridView().getChildAt(0), 500);
                }
                return;
            }
            if (loadingBoards) {
                return;
            }

            if (position == 0 && (!favoritesLoaded || force)) {
                loadFavorites();
            }
            if (position == 2 && (!classBoardsLoaded || force)) {
                loadBoardClasses();
            }
            return;
        }
        showLoginDialog(false);
    }

    public void onBoardRemoveRequested(int index) {

        BoardListAdapter adapter = (BoardListAdapter)pagerController.getFavoritesView().getListView().getInputAdapter();
        Board board = (Board)adapter.getItem(index);
        // Boards that are not favourites return early unless they are Line entries; removal runs
        // on a worker and the favourites are reloaded afterwards.
        if (!board.IsFavorite && board.Type != BoardType.Line) {
            return;
        }
        ContextWorker.executeWithCallback(getSessionState(), this, () -> removeFavoriteBoard(board), this::loadFavorites);
    }

    void setRearrangeMode(boolean arg) {

        // The move listener is attached only when turning rearranging on; the menu text then
        // follows the list's resulting drag state.
        if (arg) {
            pagerController.getFavoritesView().getListView().setOnItemMovedListener(onItemMovedListener);
        }
        pagerController.getFavoritesView().getListView().setRearrangeEnabled(arg);
        String text = "調整看板順序";
        if (pagerController.getFavoritesView().getListView().isDragEnabled()) {
            text = "調整看板順序完成";
        }
        getMenuPopup().getMenuItem(1).setText(text);
    }

    @Override
    protected void onPageReady()
    {

        // Stops when offline. A shortcut that names a server disconnects the session so the next
        // login uses that server, then the indicator jumps to the startup page.
        super.onPageReady();
        if (!checkNetwork()) {
            return;
        }
        if (handleShortcutIntent(getIntent())) {
            AppLog.verbose(toString(), "From short cut: " + shortcutPin);
            getSessionState().disconnect(true);
        }
        pageIndicator.setCurrentPage(appSettings.getStartupPage(), false);
        initPushService();
    }

    @Override
    protected void onLayoutRefresh()
    {

        // Recomputes the menu grid's columns on every layout refresh and hides the home toolbar in
        // landscape; nothing here shows it again.
        super.onLayoutRefresh();
        pagerController.getMainMenuView().updateColumns();
        if (isLandscape()) {
            findViewById(R.id.homeToolbar).setVisibility(View.GONE);
        }
    }

    /**
     * Sticky subscription, so the latest unread count is delivered as soon as onResume registers;
     * item 3 of the main menu carries the badge.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTalkUnreadMessageCountChanged(MoTalkService.BadgeEvent event)
    {

        AppLog.verbose(toString(), "MoTalk unread message changed: " + event.count);
        pagerController.getMainMenuView().getItem2(3).badge = event.count;
        pagerController.getMainMenuView().refresh();
    }

    boolean isBoardRearranging() {

        return pagerController.getFavoritesView()
                .getListView()
                .isDragEnabled();
    }

    /**
     * Asks for the runtime notification permission only on API 33 or later, only when it is not
     * yet granted, and only while the activity is at least started.
     */
    void checkNotificationPermission()
    {

        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Lifecycle lifecycle = getLifecycle();
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
    }

    /**
     * Cancels whichever worker is current and drops the connection; currentTask itself is cleared
     * later, in that worker's onResult.
     */
    void releaseTask() {

        AsyncWorker task = currentTask;
        if (task != null) {
            task.cancel();
        }
        getSessionState().disconnect(true);
    }
}
