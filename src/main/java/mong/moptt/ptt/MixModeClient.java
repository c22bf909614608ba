/*
 * Shared PttClient2 that forwards calls to one of two clients, telnetClient and webClient, chosen
 * by selectClient and held in activeClient. It starts on webClient and switches to telnetClient
 * only when that client has a session. loadPost first logs telnetClient in through a background
 * ExecutorTask if needed, then fetches the post there and reports through the listener; any
 * failure rebuilds the failed client through resetClient. An idle timer, restarted on login and on
 * request, lets refreshPages rebuild telnetClient after ten minutes without use. The static *Of
 * helpers give the anonymous tasks access to private state through an explicit instance.
 */
package mong.moptt.ptt;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ansi.ArgHolder;
import app.ansi.Result;
import app.ansi.ValueHolder;
import app.ansi.WatchTimeoutException;

import app.connect.ConnectionConfig;

import java.io.IOException;
import java.util.concurrent.Executor;

import app.ptt.BrowseController;

import mong.moptt.App;
import mong.moptt.AppSettings;
import mong.moptt.SettingsExtKt;
import mong.moptt.StopWatch;

public class MixModeClient implements PttClient2 {

    /**
     * Read by releaseConnection and replaced by getInstance whenever the connection mode or user
     * changes.
     */
    private static MixModeClient instance;

    /**
     * 10 * 60 * 1000 = 600000 ms; refreshPages compares the idle timer's elapsed time with this.
     */
    private final long idleTimeoutMs = 10 * 60 * 1000;

    /**
     * Checked by loadPost before scheduling and again inside the background task, so disabling
     * after scheduling makes the task return without fetching.
     */
    private boolean enabled;
    private ConnParams connParams;
    /**
     * Target of every forwarding override; the constructor sets it to webClient, so it is not null
     * once an instance exists.
     */
    private PttClient2 activeClient = null;
    private EmailVerifyPage telnetClient;
    private BrowseController webClient;
    /**
     * Null until the first refreshIdleTimer; resetting telnetClient sets it back to null, which
     * skips the idle check in refreshPages until the next login.
     */
    private StopWatch idleTimer;
    private int retryCount = 0;

    /**
     * Does nothing when there is no instance or telnetClient has no session; otherwise only marks
     * telnetClient busy and leaves activeClient unchanged.
     */
    public static void releaseConnection() {
        if (instance == null || !instance.isTelnetConnected()) {
            return;
        }

        instance.telnetClient.setBusy(true);
    }

    /**
     * A new instance replaces the old one when the mode differs, or when the stored userId is
     * non-null and differs from the new one. For example, with a stored userId of null, only a
     * mode change replaces it. The old instance's clients are dropped without any call on them.
     */
    public static synchronized MixModeClient getInstance(ConnParams connParams) {
        if (instance == null) {
            instance = new MixModeClient(connParams);
        } else {
            ConnParams params = instance.connParams;

            if (params.mode != connParams.mode ||
                    (params.userId != null && !params.userId.equals(connParams.userId))) {
                instance = new MixModeClient(connParams);
            }
        }

        return instance;
    }

    private MixModeClient(ConnParams connParams) {
        this.connParams = connParams;

        telnetClient = ClientFactory.createClient(0, 1);

        // Both clients are created up front; webClient is switched to server 5 before webClient is
        // selected as active.
        webClient = (BrowseController) ClientFactory.createClient(1, 1);
        webClient.switchServer(5);

        selectClient(1);
    }

    private boolean isTelnetConnected() {
        return telnetClient != null && telnetClient.hasSession();
    }

    /**
     * Chooses which client to rebuild from the argument's isReady(): true rebuilds webClient
     * without reselecting it, false marks telnetClient busy, creates a new one, falls back to
     * webClient and clears the idle timer.
     */
    private void resetClient(EmailVerifyPage client) {
        if (client.isReady()) {
            webClient = (BrowseController) ClientFactory.createClient(1, 1);
            webClient.switchServer(5);
        } else {
            telnetClient.setBusy(true);

            telnetClient = ClientFactory.createClient(0, 1);
            selectClient(1);

            idleTimer = null;
        }
    }

    private void refreshIdleTimer() {
        if (idleTimer == null) {
            idleTimer = StopWatch.start();
        } else {
            idleTimer.reset();
        }
    }

    // 0 selects the telnet client (only when connected), anything else the web client.
    private boolean selectClient(int clientType) {
        if (clientType == 0) {
            if (isTelnetConnected()) {
                // Records the active client as a Crashlytics custom key so crash reports show
                // which one was in use.
                FirebaseCrashlytics.getInstance().setCustomKey("mix_mode_client", "telnet");
                activeClient = telnetClient;
            } else {
                // activeClient is left as it was; callers such as request ignore this result.
                return false;
            }
        } else {
            FirebaseCrashlytics.getInstance().setCustomKey("mix_mode_client", "web");
            activeClient = webClient;
        }

        return true;
    }

    interface BooleanCallback {
        void onResult(boolean value);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns 0 unless telnetClient is connected and showing a post content page; the board name
     * and URL getters below return null in the same cases.
     */
    private int getCurrentPostId() {
        if (isTelnetConnected()) {
            PageState ps = telnetClient.getCurrentPageState();
            if (ps instanceof PostContentPageState) {
                PostContentPageState pcp = (PostContentPageState) ps;
                return pcp.ID;
            }
        }

        return 0;
    }

    private String getCurrentPostUrl() {
        if (isTelnetConnected()) {
            PageState ps = telnetClient.getCurrentPageState();
            if (ps instanceof PostContentPageState) {
                PostContentPageState pcp = (PostContentPageState) ps;
                return pcp.postURL;
            }
        }

        return null;
    }

    private String getCurrentBoardName() {
        if (isTelnetConnected()) {
            PageState ps = telnetClient.getCurrentPageState();
            if (ps instanceof PostContentPageState) {
                PostContentPageState pcp = (PostContentPageState) ps;
                return pcp.BoardName;
            }
        }

        return null;
    }

    /**
     * Both board name and URL must equal telnetClient's current page state; a post with a null URL
     * never matches.
     */
    private boolean isCurrentPost(Post post) {
        String boardName = getCurrentBoardName();

        if (boardName != null && boardName.equals(post.getBoardName())) {
            String postUrl = post.URL;
            if (postUrl != null && postUrl.equals(getCurrentPostUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves only when post.ID is 0, otherwise returns it unchanged. Resolving navigates
     * telnetClient into the board and looks the post up by its file name; on error
     * errorHolder.value is set, post.ID stays 0 and 0 is returned.
     */
    private int resolvePostId(Post post, ValueHolder errorHolder) throws WatchTimeoutException {
        if (post.ID == 0) {
            String boardName = post.getBoardName();

            // The telnet client is already showing this post.
            if (isCurrentPost(post)) {
                return getCurrentPostId();
            }

            telnetClient.enterBoard(boardName);

            String filename = post.getFileName();
            Post result = telnetClient.findPostByAid(filename, errorHolder);

            if (errorHolder.value == null) {
                post.ID = result.ID;
            }
        }

        return post.ID;
    }

    /**
     * On success loadPost is called again, which now finds a connected telnetClient and schedules
     * the fetch.
     */
    private void onLoginResult(Post post, Context context,
                               ClientListener listener, boolean connected) {
        if (!connected) {
            if (listener != null) {
                listener.onError("登入失敗");
            }
            resetClient(telnetClient);
            return;
        }

        loadPost(post, context, listener);
    }

    /**
     * Copying the post URL into telnetClient's page state lets a later isCurrentPost match this
     * post, so loadPost can return true for it without fetching again.
     */
    private void updateCurrentPostUrl(Post post) {
        if (!isTelnetConnected() ||
            post.URL == null) {

            return;
        }

        PageState ps = telnetClient.getCurrentPageState();
        if (ps instanceof PostContentPageState) {
            ((PostContentPageState) ps).postURL = post.URL;
        }
    }

    /**
     * Skips the background work when telnetClient is connected, logged in as the configured user,
     * and its getPageCount() equals connParams.mode; otherwise connects if needed and logs in.
     */
    private void ensureLoggedIn(Context context, BooleanCallback callback) {
        if (isTelnetConnected() &&
                connParams.userId.equals(telnetClient.loginUserId) &&
                connParams.mode == telnetClient.getPageCount()) {

            callback.onResult(true);
            return;
        }

        final ExecutorTask loader = new ExecutorTask(telnetClient, context) {

            // Called from onResult through a Runnable stored as the task value, so the reset and
            // the callback happen in onResult rather than in compute.
            private void failLogin(BooleanCallback cb) {
                resetClientOf(MixModeClient.this, getTelnetClientOf(MixModeClient.this));
                cb.onResult(false);
            }

            @Override
            protected void compute(ArgHolder helper) throws IOException {
                EmailVerifyPage client = (EmailVerifyPage) getSession();

                if (!client.hasSession()) {
                    AppSettings settings = App.getInstance().getPreferences();

                    if (!client.isConnected()) {
                        client.setBusy(true);
                        client.connect(
                                ConnectionConfig.create(getConnParamsOf(MixModeClient.this).mode,
                                        SettingsExtKt.getConnectionType(settings)));
                    }

                    CallbackWrapper wrapper = CallbackWrapper.of(false);
                    // A non-null return from login is treated as failure; when the client already
                    // had a session, compute does nothing and onResult reports success.
                    boolean failed = client.login(getConnParamsOf(MixModeClient.this).userId,
                            getConnParamsOf(MixModeClient.this).password, false, wrapper) != null;

                    if (failed) {
                        helper.setValue((Runnable) () -> failLogin(callback));
                    }
                }
            }

            @Override
            protected void onResult(Result result) {
                if (result.getError() == null) {
                    // Only a Runnable value means failed login; any other value, null included,
                    // counts as success and restarts the idle timer.
                    if (result.getValue() != null && result.getValue() instanceof Runnable) {
                        ((Runnable) result.getValue()).run();
                    } else {
                        refreshIdleTimerOf(MixModeClient.this);
                        callback.onResult(true);
                    }
                } else {
                    // An exception thrown in compute rebuilds telnetClient and reports failure.
                    resetClientOf(MixModeClient.this, getTelnetClientOf(MixModeClient.this));
                    callback.onResult(false);
                }
            }
        };

        loader.execute2();
    }

    /**
     * Returns true only when telnetClient already shows this post. It returns false when disabled,
     * when a login was started, and when a fetch was scheduled; the last two report later through
     * the listener.
     */
    public boolean loadPost(final Post post, final Context context,
                            final ClientListener listener) {
        if (!enabled) {
            return false;
        } else if (!isTelnetConnected()) {
            ensureLoggedIn(context, new BooleanCallback() {
                @Override
                public void onResult(boolean connected) {
                    onLoginResult(post, context, listener, connected);
                }
            });
            return false;
        } else if (isCurrentPost(post)) {
            return true;
        }

        final ExecutorTask loader = new ExecutorTask(telnetClient, context) {

            @Override
            protected void compute(ArgHolder helper) throws WatchTimeoutException {
                if (!isEnabledOf(MixModeClient.this)) {
                    return;
                }

                ValueHolder errorHolder = new ValueHolder();

                int postId = MixModeClient.resolvePostIdOf(MixModeClient.this, post, errorHolder);

                // The resolution error becomes the task value, and onResult passes it to
                // listener.onError.
                if (errorHolder.value != null) {
                    helper.setValue(errorHolder.value);
                    return;
                }

                post.ID = postId;

                EmailVerifyPage session = (EmailVerifyPage) getSession();
                String boardName = post.getBoardName();

                FetchOptions options = new FetchOptions();
                // The fetched content is not returned; onResult reads the post id and board name
                // from telnetClient's page state instead.
                session.fetchPostContent(boardName, post, options);
            }

            @Override
            protected void onResult(Result result) {
                super.onResult(result);

                if (result.getError() == null) {
                    if (result.getValue() instanceof String) {
                        if (listener != null) {
                            listener.onError((String) result.getValue());
                        }
                    } else {
                        if (listener != null) {
                            // The URL is stored before the listener is told, and only when a
                            // listener exists.
                            MixModeClient.updateUrlOf(MixModeClient.this, post);
                            listener.onErrorCode(getCurrentPostIdOf(MixModeClient.this),
                                    MixModeClient.getCurrentBoardNameOf(MixModeClient.this));
                        }
                    }
                } else  {
                    // An exception reports onError(null) and rebuilds telnetClient.
                    if (listener != null) {
                        listener.onError(null);
                    }

                    resetClientOf(MixModeClient.this, getTelnetClientOf(MixModeClient.this));
                }
            }
        };

        loader.execute2();

        return false;
    }

    /**
     * The two tasks run independently. telnetClient navigates only when connected, and after
     * reaching Main an idle time above the limit rebuilds it (700000 ms > 600000 ms resets; 300000
     * ms does not). webClient navigates only for Main. A failure in either task rebuilds that
     * client.
     */
    public void refreshPages(final PageType type, Context context) {
        if (isTelnetConnected()) {
            final ExecutorTask telnetLoader = new ExecutorTask(telnetClient, context) {

                @Override
                protected void compute(ArgHolder helper) throws WatchTimeoutException {
                    ((EmailVerifyPage) getSession()).goToPage(type);
                }

                @Override
                protected void onResult(Result result) {
                    if (result.getError() == null) {
                        if (type == PageType.Main &&
                                getIdleTimerOf(MixModeClient.this) != null &&
                                getIdleTimerOf(MixModeClient.this).elapsedMillis() > idleTimeoutMs) {
                            resetClientOf(MixModeClient.this, getTelnetClientOf(MixModeClient.this));
                        }
                    } else {
                        resetClientOf(MixModeClient.this, getTelnetClientOf(MixModeClient.this));
                    }
                }
            };

            telnetLoader.execute2();
        }

        if (type == PageType.Main) {
            final ExecutorTask webLoader = new ExecutorTask(webClient, context) {

                @Override
                protected void compute(ArgHolder helper) throws WatchTimeoutException {
                    ((EmailVerifyPage) getSession()).goToPage(type);
                }

                @Override
                protected void onResult(Result result) {
                    if (result.getError() != null) {
                        resetClientOf(MixModeClient.this, getWebClientOf(MixModeClient.this));
                    }
                }
            };

            webLoader.execute2();
        }
    }

    public boolean isWebMode() {
        // True only for a non-guest connection whose mode is 1.
        return !connParams.guest && connParams.mode == 1;
    }

    @Override
    public String request(CommentVoteType type, String comment,
                         ValueHolder errorHolder) throws IOException {
        // Restarts the idle timer and tries to make telnetClient active, but sends through
        // telnetClient even when that selection fails.
        refreshIdleTimer();
        selectClient(0);
        return telnetClient.request(type, comment, errorHolder);
    }

    /**
     * This and the other plain overrides forward to activeClient, so their result depends on the
     * last selectClient call.
     */
    @Override
    public String getUserId() {
        return activeClient.getUserId();
    }

    @Override
    public String getPageText(String boardName) throws WatchTimeoutException {
        return activeClient.getPageText(boardName);
    }

    @Override
    public PostContentInline[] fetchPostContent(String boardName, Post post,
                                        FetchOptions options) throws WatchTimeoutException {
        try {
            // With allowRemote and a connected telnetClient, that client becomes active and stays
            // active after the call; an ID resolution error switches back to webClient before
            // fetching.
            if (options.allowRemote && selectClient(0)) {
                if (post.ID == 0) {
                    ValueHolder errorHolder = new ValueHolder();
                    int postId = resolvePostId(post, errorHolder);
                    if (errorHolder.value == null) {
                        post.ID = postId;
                    } else {
                        selectClient(1);
                    }
                }
            }

            // The board name is taken from the post, not from the boardName argument.
            PostContentInline[] results = activeClient.fetchPostContent(post.getBoardName(), post, options);

            if (!activeClient.isReady()) {
                updateCurrentPostUrl(post);
            }

            return results;
        } catch (Exception e) {
            // isReady() false is handled as the telnetClient case, as in resetClient: fall back to
            // webClient, rebuild telnetClient and throw TelnetClientException; otherwise the
            // original exception is rethrown.
            if (!activeClient.isReady()) {
                selectClient(1);
                resetClient(telnetClient);
                throw new TelnetClientException();
            } else {
                throw e;
            }
        }
    }

    @Override
    public PageState getPageState() {
        return activeClient.getPageState();
    }

    @Override
    public Post getPost() {
        return activeClient.getPost();
    }

    @Override
    public boolean isReady() {
        return activeClient.isReady();
    }

    @Override
    public void goBack() {
        activeClient.goBack();
    }

    @Override
    public boolean isLoggedIn() {
        return activeClient.isLoggedIn();
    }

    @Override
    public boolean isBoardAvailable(String boardName) {
        return activeClient.isBoardAvailable(boardName);
    }

    @Override
    public boolean isConnected() {
        // When activeClient is neither connected nor ready, it falls back to webClient and
        // rebuilds telnetClient, so the result reported is webClient's.
        if (!activeClient.isConnected() && !activeClient.isReady()) {
            selectClient(1);
            resetClient(telnetClient);
        }

        return activeClient.isConnected();
    }

    @Override
    public PageType getPageType() {
        return activeClient.getPageType();
    }

    @Override
    public void setPageMode(int mode) {
        activeClient.setPageMode(mode);
    }

    @Override
    public void setBusy(boolean busy) {
        activeClient.setBusy(busy);
    }

    @Override
    public PageState getCurrentPageState() {
        return activeClient.getCurrentPageState();
    }

    @Override
    public void refresh() {
        activeClient.refresh();
    }

    @Override
    public String readScreenLine(int row, boolean trim) {
        return activeClient.readScreenLine(row, trim);
    }

    @Override
    public Executor getExecutor() {
        return activeClient.getExecutor();
    }

    @Override
    public int getPageCount() {
        return activeClient.getPageCount();
    }

    @Override
    public String readLine(int row) {
        return activeClient.readLine(row);
    }

    /**
     * These static accessors let the anonymous ExecutorTask subclasses read and call private
     * members through the instance passed in.
     */
    static boolean isEnabledOf(MixModeClient self) {
        return self.enabled;
    }

    static PttClient2.ConnParams getConnParamsOf(MixModeClient self) {
        return self.connParams;
    }

    static EmailVerifyPage getTelnetClientOf(MixModeClient self) {
        return self.telnetClient;
    }

    static StopWatch getIdleTimerOf(MixModeClient self) {
        return self.idleTimer;
    }

    static BrowseController getWebClientOf(MixModeClient self) {
        return self.webClient;
    }

    static int getCurrentPostIdOf(MixModeClient self) {
        return self.getCurrentPostId();
    }

    static String getCurrentBoardNameOf(MixModeClient self) {
        return self.getCurrentBoardName();
    }

    static void refreshIdleTimerOf(MixModeClient self) {
        self.refreshIdleTimer();
    }

    static int resolvePostIdOf(MixModeClient self, Post post,
                               ValueHolder errorHolder) throws WatchTimeoutException {
        return self.resolvePostId(post, errorHolder);
    }

    static void resetClientOf(MixModeClient self, EmailVerifyPage client) {
        self.resetClient(client);
    }

    static void updateUrlOf(MixModeClient self, Post post) {
        self.updateCurrentPostUrl(post);
    }
}
