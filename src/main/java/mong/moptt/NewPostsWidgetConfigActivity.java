/*
 * Configures a new-posts home-screen widget: the user picks one of two servers, logs in with saved
 * or typed credentials, searches boards, and taps one to bind the widget to that board. Selecting
 * a server loads its stored credentials and starts an automatic login when both are saved. Login
 * runs on a ContextWorker over a fresh EmailVerifyPage session, and board search then uses that
 * same session. The result starts as RESULT_CANCELED in onCreate and becomes RESULT_OK only after
 * addWidgetForBoard stores a NewPostsNotification and initializes the widget.
 */
package mong.moptt;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.ansi.ArgHolder;
import app.ansi.CommonUtils;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.ansi.Result;

import app.connect.ConnectionConfig;

import java.io.IOException;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClient2;
import mong.moptt.service.BoardSearchResult;
import mong.moptt.service.BoardSearcher;
import mong.moptt.view.BoardListAdapter;
import mong.moptt.view.BoardListBox;
import mong.moptt.view.BoardListView;
import mong.moptt.view.Progress;

public class NewPostsWidgetConfigActivity extends MoPttActivity {

    /**
     * -1 means no id has been read from the intent; onBackPressed releases the id only when it
     * differs from -1.
     */
    int widgetId = -1;
    private View loginButton;
    private View loginStatusView;
    private EditText accountInput;
    private EditText passwordInput;
    private View serverOneView;
    private View serverTwoView;
    /**
     * Non-null while a login is running. login() returns early while it is set, and onResult acts
     * only if this field still points at the same worker.
     */
    private ContextWorker loginTask;
    /**
     * Holds 1 or 2 once a server is chosen; it starts at 0 so the first selectServer(1) in
     * onCreate is not skipped by the equality check.
     */
    private int serverId;
    private Progress progressView;
    private BoardListBox boardListBox;
    private AppSettings prefStore;
    BoardSearcher searchTask;
    /**
     * Session shared by login and board search. Each login replaces it with a new instance, and
     * the previous one is flagged busy first.
     */
    EmailVerifyPage pttSession;

    /**
     * Reselecting the current server does nothing. Otherwise any running login is cancelled and
     * the field is nulled; its onResult then skips all UI work because loginTask no longer equals
     * that worker.
     */
    private void selectServer(int nthServer)
    {
        if (this.serverId == nthServer) {
            return;
        }
        if (loginTask != null) {
            loginTask.cancel();
            loginTask = null;
        }
        this.serverId=nthServer;
        // Fills the inputs from this server's stored credentials; loginIfNeeded logs in with these
        // input values.
        this.setAccount(App.getInstance().getPreferences().getUsername((nthServer)));
        this.setPassword(App.getInstance().getPreferences().getPassword((nthServer)));

        View serverViewIn = nthServer == 1 ? serverOneView : serverTwoView;
        View serverViewOut = nthServer == 1 ? serverTwoView : serverOneView;

        ((TextView) serverViewIn).setSelected(true);
        ((TextView) serverViewOut).setSelected(false);

        // Login is started before the panel refresh, so the panel reflects the credentials and
        // session state at that moment.
        loginIfNeeded();

        updateLoginPanel();
    }


    /**
     * The login button shows whenever the saved account or password for the current server is
     * empty. The status view shows only when both are saved and the session is logged in to this
     * same server.
     */
    private void updateLoginPanel() {
        boolean doLogin = CommonUtils.isNullOrEmpty(getSavedAccount())
                || CommonUtils.isNullOrEmpty(getSavedPassword());


        loginButton.setVisibility(doLogin ? View.VISIBLE : View.GONE);
        if (doLogin) {
            loginStatusView.setVisibility(View.GONE);
        } else if(this.pttSession !=null && this.pttSession.isLoggedIn() && this.pttSession.getServerId() == this.serverId) {
            loginStatusView.setVisibility(View.VISIBLE);
        } else {
            loginStatusView.setVisibility(View.GONE);
        }
    }


    /**
     * showAll comes from the list box's change listener and is passed through unchanged.
     */
    private void onSearchRequested(Object sender, Boolean showAll) {
        this.searchBoards(boardListBox.getQuery(), showAll);
    }

    private void onBoardItemClicked(AdapterView sender, View item, int position, long id) {
        BoardListView ls = (BoardListView) sender;
        BoardListAdapter adapter = (BoardListAdapter) ls.getInputAdapter();

        Board b = (Board)adapter.getItem(position);

        addWidgetForBoard(b);
    }

    /**
     * The searcher is created lazily and bound to the session current at that time. login()
     * cancels and drops it, so the next search binds to the new session.
     */
    private void searchBoards(String query, boolean showAll) {
        if (searchTask == null) {
            searchTask = new BoardSearcher(this, this.pttSession, BoardType.Searched, true);
        }

        searchTask.search(query, showAll, new BoardSearcher.SearchCallback() {
            @Override
            public void onSearchResult(BoardSearchResult possibleBoards, Exception error) {
                NewPostsWidgetConfigActivity.this.hideSearchingBoards();

                AppLog.verbose(this.toString(), "Search board '"+query+"' done");
                if (error == null) {
                    // A null board array is treated as an empty result.
                    Board[] resultBoards = possibleBoards.boards != null ? possibleBoards.boards : new Board[0];

                    // Example: 45 results with showAll false append nothing and ask for Enter;
                    // with showAll true all 45 are appended. A non-empty query with 60 or more
                    // results gets the "may be incomplete" hint, and fewer gets a plain count.
                    if (resultBoards.length >= 30 && !showAll) {
                        BoardListView boardList = boardListBox.getBoardList();
                        boardList.appendBoards(new Board[0]);
                        boardListBox.setHint("請按下Enter鍵載入所有搜尋結果");
                    } else {
                        boardListBox
                                .getBoardList()
                                .appendBoards(resultBoards);

                        if (query != null && !query.isEmpty()) {
                            if(resultBoards.length<60) {
                                boardListBox.setHint("搜尋到"+resultBoards.length+"個看板");
                            } else {
                                boardListBox.setHint("搜尋到"+resultBoards.length+"個看板，可能有更多結果未列在此清單中，請嘗試更精確的關鍵字縮小搜尋範圍");
                            }
                        } else {
                            boardListBox.setHint("");
                        }
                    }
                } else {
                    NewPostsWidgetConfigActivity.this.onRestoreError(error);
                }
            }
        });
        // The searching indicator is switched on after the search is issued; the callback switches
        // it off.
        showSearchingBoards();
    }


    /**
     * 若輸入過帳號密碼，且尚未登入，則進行自動登入程序
     */
    private void loginIfNeeded() {
        // The decision uses the saved credentials, but the login uses the input box values, which
        // selectServer filled from preferences.
        if (!CommonUtils.isNullOrEmpty(getSavedAccount()) && !CommonUtils.isNullOrEmpty(getSavedPassword())) {
            // 已登入同一個server時不再登入
            if (pttSession != null && pttSession.isLoggedIn() && pttSession.getServerId()==this.serverId) {
                return;
            }
            login(this.serverId, getAccount(), getPassword());
        }
    }

    private void showSearchingBoards() {
        BoardListAdapter bla = (BoardListAdapter) boardListBox.getBoardList().getInputAdapter();
        bla.setSearchActiveWithHint(true, "搜尋看板...");
    }

    private void hideSearchingBoards() {
        BoardListAdapter bla = (BoardListAdapter) boardListBox.getBoardList().getInputAdapter();
        bla.setSearchEnabled(false);
    }

    /**
     * 登入至指定的server
     */
    private void login(final int serverId, final String account, final String password) {
        // Only one login runs at a time; a call made while a worker is pending is ignored.
        if (loginTask != null) {
            return;
        }

        //check if network is available first
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        // With no active or connecting network, a message is shown and the activity finishes when
        // it is dismissed.
        if (!isConnected) {
            DialogHelper.showMessageWithListener(NewPostsWidgetConfigActivity.this, "使用Mo PTT必須啟用網路連線，請檢查後再試一次！", "唉呀！", 1, (DialogInterface dialog, int which)->{
                NewPostsWidgetConfigActivity.this.finishOnDismiss(dialog, which);
            });
            return;
        }

        progressView.setVisibility(View.VISIBLE);

        if (this.pttSession != null) {
            this.pttSession.setBusy(true);
        }
        this.pttSession = new EmailVerifyPage(2);
        // The old searcher is bound to the old session, so it is cancelled and dropped. The query
        // and the board list are also cleared so that no results from that session remain.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        this.boardListBox.getSearchInput().setText("");
        BoardListAdapter bla = (BoardListAdapter) boardListBox.getBoardList().getInputAdapter();
        bla.setBoards(new Board[0]);

        // compute checks for cancellation before and after the blocking login call; a cancelled
        // run marks the data handled instead of storing a value.
        this.loginTask = new ContextWorker(this.pttSession, NewPostsWidgetConfigActivity.this) {

            @Override
            protected void compute(ArgHolder data) throws IOException {

                PttClient session = (PttClient) getSession();

                session.setBusy(true);
                ConnectionConfig config = ConnectionConfig.create(serverId, SettingsExtKt.getConnectionType(prefStore));

                session.setConnectionConfig(config);

                if (this.isCancelled()) {
                    data.markHandled();
                    return;
                }

                // A non-null return becomes the result value, and onResult shows any String value
                // as a message. A null return leaves the value unset, which leads onResult to
                // enableLoginButton.
                String val = session.login(account, password, false, PttClient2.CallbackWrapper.of(false));

                if (val==null) {
                    if (this.isCancelled()) {
                        data.markHandled();
                    }
                    return;
                }

                if (this.isCancelled()) {
                    data.markHandled();
                    return;
                }

                data.setValue(val);
            }

            @Override
            protected void onResult(Result rawData) {
                PttClient session = (PttClient) getSession();
                // Results from a superseded worker, or from a session that was replaced in the
                // meantime, are ignored completely.
                if (loginTask == this) {
                    loginTask = null;
                    if (session == pttSession) {
                        progressView.setVisibility(View.GONE);

                        // A retryable result is treated as a cancellation: the progress view is
                        // hidden, and the result is logged and dropped.
                        if (rawData.isRetryable()) {
                            if (session.isLoggedIn()) {
                                session.setBusy(true);
                            }
                            AppLog.verbose(this.toString(), "Login process cancelled");
                            return;
                        }
                        if (rawData.getError() == null) {
                            // Credentials are stored for the current server only when the session
                            // reports a successful login.
                            if (session.isLoggedIn()) {
                                NewPostsWidgetConfigActivity.this.saveAccount(account);
                                NewPostsWidgetConfigActivity.this.savePassword(password);
                            }
                            // A String value is shown as a dialog, and the login button is made
                            // visible again for another attempt.
                            if (rawData.getValue() instanceof String) {
                                DialogHelper.showMessage(NewPostsWidgetConfigActivity.this, (String) rawData.getValue(), "唉呀！", 1);
                                updateLoginPanel();
                                NewPostsWidgetConfigActivity.this.loginButton.setVisibility(View.VISIBLE);
                            } else {

                                enableLoginButton();
                            }
                        } else {
                            // Any error shows a message, and clicking its button finishes the
                            // activity.
                            DialogHelper.showMessageWithListener(NewPostsWidgetConfigActivity.this, "好像有什麼東西出錯了，當網路狀況不佳時容易導致連線失敗，請稍後再重試一次。", "唉呀！", 1, (DialogInterface dialog, int which)->{
                                finishOnClick(dialog, which);
                            });
                        }
                    }
                }
            }

            private void finishOnClick(DialogInterface dialog, int which) {
                NewPostsWidgetConfigActivity.this.finish();
            }
        };
        // The worker's own error dialog is suppressed because onResult shows its own message.
        this.loginTask.showErrorDialog = false;
        this.loginTask.execute2();
    }

    private void finishOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    private void enableLoginButton() {
        loginButton.setEnabled(true);
        updateLoginPanel();

    }

    /**
     * Refuses a second widget for the same board name on the same server. Otherwise it saves a
     * NewPostsNotification keyed by widgetId, initializes the widget, returns RESULT_OK with the
     * id and finishes.
     */
    private void addWidgetForBoard(Board board) {
        if (NewPostsNotification.existsForBoard(board.Name, this.serverId)) {

            DialogHelper.showMessage(this, board.Name + "板widget已存在", "哎唷！", 1);
            return;
        }

        NewPostsNotification q = NewPostsNotification.create(widgetId);
        q.server = this.serverId;
        q.boardName = board.Name;
        q.save(false);

        NewPostsWidget.initWidget(this, AppWidgetManager.getInstance(this), widgetId, board.Name, this.serverId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

        if (this.pttSession != null) {
            this.pttSession.setBusy(true);
        }
    }

    /**
     * Saved credentials go through prefStore, keyed by the current serverId, so they follow the
     * selected server.
     */
    String getSavedPassword() {
        return prefStore.getPassword(this.serverId);
    }

    void savePassword(String v) {
        prefStore.setPassword(this.serverId, v);
    }

    String getSavedAccount() {
        return prefStore.getUsername(this.serverId);
    }

    void saveAccount(String v) {
        prefStore.setUsername(this.serverId, v);
    }

    public String getAccount() {
        return accountInput.getText().toString();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public int getServerId() {
        return serverId;
    }

    public void setAccount(String account) {
        accountInput.setText(account);
    }

    public void setPassword(String password) {
        passwordInput.setText(password);
    }

    /**
     * Maps the two server views to server ids 1 and 2; any other view is ignored.
     */
    public void OnClickServer(View view) {
        if (view == serverOneView) {
            selectServer(1);
        } else if (view == serverTwoView) {
            selectServer(2);
        }
    }

    /**
     * Checks that both fields are filled and turns on the remember flag for the server. The button
     * stays disabled until onResult re-enables it through enableLoginButton.
     */
    public void OnLoginClicked(View view) {
        this.hideKeyboard(view);

        String account = this.getAccount();
        String password = this.getPassword();

        if (account.isEmpty()) {
            DialogHelper.showMessage(this, "你還沒有輸入帳號喔！", "唉呀！", 1);
            return;
        } else if (password.isEmpty()) {
            DialogHelper.showMessage(this, "你還沒有輸入密碼喔！", "唉呀！", 1);
            return;
        }

        App.getInstance().getPreferences().setRemember(this.getServerId(), true);

        loginButton.setEnabled(false);

        this.login(this.getServerId(), this.getAccount(), this.getPassword());
    }

    @Override
    public void onBackPressed() {
        // Cancels pending work and releases the allocated widget id through an AppWidgetHost with
        // host id 0 before finishing.
        if (loginTask != null) {
            loginTask.cancel();
        }

        if (searchTask != null) {
            searchTask.cancel();
        }

        AppWidgetHost host = new AppWidgetHost(getApplicationContext(),0);

        if (this.widgetId != -1) {
            AppLog.info(this.toString(), "Remove no used widget " + this.widgetId);
            host.deleteAppWidgetId(this.widgetId);
        }

        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate; this activity logs in on its own through loginIfNeeded.
        this.setAutoLoginEnabled(false);
        super.onCreate(savedInstanceState);
        prefStore= new AppSettings(this);

        setContentView(R.layout.newposts_widget_login);

        this.loginButton = findViewById(R.id.loginBtn);
        this.loginStatusView = findViewById(R.id.loginStatusView);
        this.accountInput = findViewById(R.id.signInName);
        this.passwordInput = findViewById(R.id.signInPasswd);

        this.serverOneView = findViewById(R.id.serverOneView);
        this.serverTwoView = findViewById(R.id.serverTwoView);
        this.progressView = findViewById(R.id.progressView);
        this.boardListBox = findViewById(R.id.boardListBox);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The result is preset to canceled with the id, so any exit other than through
        // addWidgetForBoard reports cancellation.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);

        this.boardListBox.setSearchMode(true);
        this.boardListBox.setInputVisible(true);

        this.boardListBox.changeListener = (sender, showAll) -> onSearchRequested(sender, (Boolean) showAll);
        this.boardListBox.getBoardList().setOnItemClickListener((sender, item, position, id) -> onBoardItemClicked(sender, item, position, id));

        // Selecting server 1 loads its credentials and may start an automatic login.
        selectServer(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.pttSession != null) {
            this.pttSession.setBusy(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // loginIfNeeded skips the login when the session is already logged in to this server, and
        // login() skips it while a worker is pending.
        this.loginIfNeeded();

    }
}
