package mong.moptt.ptt;

import app.ansi.AppLog;
import app.ansi.AsyncWorker;
import app.ansi.Big5Converter;
import app.ansi.IndexedCollection;
import app.ansi.PairCallback;
import app.ansi.ScreenBuffer;
import app.ansi.ValueHolder;
import app.ansi.WatchTimeoutException;
import app.connect.Connection;
import app.connect.ConnectionConfig;
import mong.moptt.core.connection.ConnectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The BBS session: connects over telnet, websocket or ssh (app.connect), feeds what the BBS sends
 * into a ScreenBuffer and drives the BBS by keys, reading each screen into a page state. The web
 * (guest) client BrowseController overrides the protected page hooks.
 */
public class PttClient implements PttClient2 {

    public static final String MAIN_BOARD = "(主功能表)";

    /** Host names stay in ConnectionConfig; these properties point the connection elsewhere. */
    public static final String TELNET_ADDRESS_PROPERTY = "moptt.bbs.telnet";
    public static final String WEBSOCKET_URL_PROPERTY = "moptt.bbs.websocket";
    public static final String SSH_ADDRESS_PROPERTY = "moptt.bbs.ssh";

    static final String KEY_UP = "\u001b[A";
    static final String KEY_DOWN = "\u001b[B";
    static final String KEY_RIGHT = "\u001b[C";
    static final String KEY_LEFT = "\u001b[D";
    static final String KEY_PAGE_DOWN = "\u001b[6~";
    static final String KEY_HOME = "\u001b[1~";
    static final String KEY_END = "\u001b[4~";

    /** Key codes of getKeyString. */
    static final String[] KEYS = {
            KEY_UP, KEY_DOWN, KEY_RIGHT, KEY_LEFT, KEY_PAGE_DOWN, "\u001b[5~", KEY_HOME, KEY_END,
            "\u0003", "\u001b", "\b", "\t", "\u0010", "\r", "$"
    };
    /** getKeyString(3) is Enter: the index table below maps the code the callers use. */
    static final int[] KEY_INDEX = {0, 1, 2, 13, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14};

    public static final String PROMPT_USERNAME = "請輸入代號，或以 guest 參觀，或以 new 註冊";
    public static final String PROMPT_PASSWORD = "請輸入您的密碼";
    public static final String WRONG_PASSWORD = BbsScreens.WRONG_PASSWORD;
    public static final String OVERLOADED = BbsScreens.OVERLOADED;
    public static final String BANNED = BbsScreens.BANNED;
    public static final String RELOGIN = BbsScreens.RELOGIN;

    /** A whole board list screen: the column titles and the help line at the bottom. */
    static final Pattern BOARD_LIST_HEADER = Pattern.compile("編號\\s+看\\s*板[\\s\\S]*選擇看板");
    static final Pattern PRESS_ANY_KEY = Pattern.compile("請按任意鍵繼續|按任意鍵繼續");

    // ---- nested types used by the callers ----

    public static class BufferSnapshot {
        private final String text;

        public BufferSnapshot(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /** Delivered to onDisconnected; expected is true when the app itself closed the session. */
    public static class ConnectionClosedEvent {
        public boolean expected;

        public ConnectionClosedEvent(boolean expected) {
            this.expected = expected;
        }
    }

    public static class DisconnectReason extends ConnectionClosedEvent {
        public final String message;

        public DisconnectReason(boolean expected, String message) {
            super(expected);
            this.message = message;
        }
    }

    /** What the BBS said about the account while logging in; kept across a reconnect. */
    public static class LoginStatus {
        public String username;
        public boolean isRegistered = true;
        public boolean needsRegistration;
        public boolean codeVerificationDenied;
        public boolean registrationRejected;
        public boolean registrationPending;
        public int queuePosition;
        /** The answer to "delete the other sessions", once given. */
        public Boolean clearOtherSessions;
        public boolean hasNewMail;
    }

    /** The screen with its lock, as the terminal view uses it. */
    public class Terminal {
        private final ReentrantLock lock = new ReentrantLock();

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }

        public int getRowCount() {
            return screen.rows;
        }

        public ScreenBuffer getBuffer() {
            return screen;
        }
    }

    public class ThreadChecker {
        public boolean isOn(Thread thread) {
            return getExecutor().isOwnThread(thread);
        }
    }

    public class WaitExpressions {
        private final List<String> expressions = new ArrayList<>();

        public void register(String exp) {
            if (!expressions.contains(exp)) {
                expressions.add(exp);
            }
        }

        public List<String> getAll() {
            return expressions;
        }
    }

    /**
     * Page states from the first (login) to the current one. The UI thread and the session's worker
     * both push and pop, so each step holds the stack's lock.
     */
    public static class PageStack implements IndexedCollection {
        private final ArrayList<PageState> items = new ArrayList<>();

        public synchronized Object get(int index) {
            return items.get(index);
        }

        public synchronized int size() {
            return items.size();
        }

        public synchronized Object[] toArray(Object[] array) {
            return items.toArray(array);
        }

        public synchronized Object[] toArray() {
            return items.toArray();
        }

        public Iterator iterator() {
            return items.iterator();
        }

        synchronized void push(PageState state) {
            items.add(state);
        }

        synchronized PageState pop() {
            return items.isEmpty() ? null : items.remove(items.size() - 1);
        }

        synchronized PageState peek() {
            return items.isEmpty() ? null : items.get(items.size() - 1);
        }

        synchronized void clear() {
            items.clear();
        }

        List<PageState> asList() {
            return items;
        }
    }

    // ---- state ----

    protected final Object lock = new Object();
    protected final ScreenBuffer screen = new ScreenBuffer(true);
    public final Terminal terminal = new Terminal();
    public final ThreadChecker threadChecker = new ThreadChecker();
    public final WaitExpressions waitExpressions = new WaitExpressions();
    public PairCallback bufferListener;
    public Function1<? super DisconnectReason, Unit> onDisconnected;
    public Function0<Unit> onConnected;

    protected ConnectionConfig connectionConfig;
    protected Connection connection;
    protected volatile boolean connected;
    protected boolean sessionActive;
    protected boolean busy;
    protected boolean historyEnabled;
    protected LoginSession loginSession;
    protected Post currentPost;
    protected final HashMap boardMap = new HashMap<String, Board>();
    protected String postBuffer = "";

    public String account;
    public String password;
    public String userId;
    public String loginUserId;
    public int timeout = 15000;

    private final PageStack pageStack = new PageStack();
    private final PageStateHistory history = new PageStateHistory();
    private LoginStatus loginStatus;
    private int loginState;
    private final int id;
    private final int connectionFlags;
    private final int serialNumber;
    private static int serialCounter;
    private AsyncWorker.SerialExecutor executor;
    /** Run when the connection closes or work is interrupted (the expector cancels its waits). */
    public final List<Runnable> cancelHooks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Thread readerThread;
    private volatile long screenVersion;
    private volatile long lastScreenChanged;
    private long lastIdleCheck;
    private boolean batchMode;
    private boolean goingBack;
    private boolean restoreCancelled;
    private boolean closing;

    public PttClient() {
        this(0, 0);
    }

    public PttClient(int siteConfig) {
        this(siteConfig, 0);
    }

    public PttClient(int siteConfig, int connectionFlags) {
        this.id = siteConfig;
        this.connectionFlags = connectionFlags;
        synchronized (PttClient.class) {
            this.serialNumber = serialCounter++;
        }
    }

    // ---- servers ----

    public static boolean isValidServer(int server) {
        return server == 1 || server == 2 || server == 5;
    }

    public static String getServerName(int server) {
        switch (server) {
            case 1:
                return "批踢踢實業坊";
            case 2:
                return "批踢踢兔";
            case 5:
                return "訪客模式";
            default:
                return "";
        }
    }

    /** Guest (web) mode needs no account. */
    public static boolean requiresAccount(int server) {
        return server != 5;
    }

    public static boolean isSupported(int server) {
        return isValidServer(server);
    }

    public static boolean canRegister(int server) {
        return server == 1;
    }

    /** The AID ("#1ABCdEfG") is shown on a post list page only, not in the mailbox. */
    public static boolean supportsAid(int pageCount) {
        return pageCount > 0;
    }

    public static boolean containsBlockedUrl(String text) {
        return text != null && Pattern.compile("(?i)https?://\\S*(bit\\.ly|goo\\.gl|tinyurl\\.com)/").matcher(text).find();
    }

    // ---- connection ----

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public void setConnectionConfig(ConnectionConfig config) {
        this.connectionConfig = config;
    }

    public ConnectionConfig getHost() {
        return connectionConfig;
    }

    public void setHost(ConnectionConfig config) {
        this.connectionConfig = config;
    }

    /** The server number (1, 2, or 5 for guest mode). */
    public int getServerId() {
        return connectionConfig != null ? connectionConfig.getPort() : 0;
    }

    public int getServer() {
        return getServerId();
    }

    public int getServerType() {
        return getServerId();
    }

    public int getSiteType() {
        return getServerId();
    }

    public boolean isBrowseMode() {
        return getServerId() == 5;
    }

    public boolean isWebMode() {
        return isBrowseMode();
    }

    public boolean isGuest() {
        return isBrowseMode();
    }

    public boolean isSimpleMode() {
        return isBrowseMode();
    }

    public boolean isOffline() {
        return false;
    }

    public boolean isForegroundMode() {
        return false;
    }

    public boolean supportsRegistration() {
        return getServerId() == 1;
    }

    public boolean supportsAidSearch() {
        return !isBrowseMode();
    }

    public boolean hidesPostRestrictions() {
        return isBrowseMode();
    }

    /** The address the connection dials: the config's own, unless a property points elsewhere. */
    static String resolveAddress(ConnectionConfig config) {
        String url = config.getUrl();
        String override = null;
        if (config.getType() == ConnectionType.Websocket) {
            override = System.getProperty(WEBSOCKET_URL_PROPERTY + "." + config.getPort(), System.getProperty(WEBSOCKET_URL_PROPERTY));
        } else if (config.getType() == ConnectionType.SSH) {
            override = System.getProperty(SSH_ADDRESS_PROPERTY + "." + config.getPort(), System.getProperty(SSH_ADDRESS_PROPERTY));
        } else if (config.getType() == ConnectionType.Telnet) {
            override = System.getProperty(TELNET_ADDRESS_PROPERTY + "." + config.getPort(), System.getProperty(TELNET_ADDRESS_PROPERTY));
        }
        return override != null && !override.isEmpty() ? override : url;
    }

    /**
     * Connects with the given config, telling the listener before each attempt.
     * @return an error message, or null when connected
     */
    public String connect(ConnectionConfig config, PttClient2.Listener listener) {
        try {
            return testConnection(config, listener);
        } catch (IOException e) {
            AppLog.error(getLogTag(), "Connect failed", e);
            return "無法連線至 PTT 伺服器";
        }
    }

    public String connect(ConnectionConfig config) {
        return connect(config, null);
    }

    public String testConnection(ConnectionConfig connectionConfig, PttClient2.Listener listener) throws IOException {
        synchronized (lock) {
            this.connectionConfig = connectionConfig;
            if (listener != null) {
                listener.onAttempt(connectionConfig, false);
            }
            Connection c = Connection.create(connectionConfig);
            try {
                c.connect2(resolveAddress(connectionConfig));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            connection = c;
            connected = true;
            closing = false;
            pageStack.clear();
            startReader(c);
        }
        if (onConnected != null) {
            onConnected.invoke();
        }
        return null;
    }

    private void startReader(Connection c) {
        readerThread = new Thread(() -> readLoop(c), "BBS reader #" + serialNumber);
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void readLoop(Connection c) {
        byte[] buffer = new byte[4096];
        String reason = null;
        try {
            while (true) {
                // The telnet transport reads 0 at the end of the stream (its socket blocks).
                int n = c.read2(buffer, 0, buffer.length);
                if (n <= 0) {
                    break;
                }
                onReceived(buffer, n);
            }
        } catch (Exception e) {
            reason = e.getMessage();
        }
        onConnectionLost(c, reason);
    }

    void onReceived(byte[] buffer, int n) {
        String text;
        synchronized (screen) {
            try {
                screen.pushBytes(buffer, 0, n);
            } catch (RuntimeException e) {
                // A screen the terminal cannot draw must not end the session.
                AppLog.error(getLogTag(), "Screen update failed", e);
            }
            text = screen.getText();
            screenVersion++;
            lastScreenChanged = System.currentTimeMillis();
            screen.notifyAll();
        }
        PairCallback listener = bufferListener;
        if (listener != null) {
            listener.accept(this, new BufferSnapshot(text));
        }
    }

    private void onConnectionLost(Connection c, String reason) {
        boolean expected;
        // The BBS closes the connection after its overload or ban notice at login (loginByKeys
        // returns OVERLOADED or BANNED, and the app retries or tells): that close is expected.
        String text = getScreenText();
        boolean refused = BbsScreens.LoginStep.OVERLOADED.pattern.matcher(text).find() || BbsScreens.LoginStep.BANNED.pattern.matcher(text).find();
        synchronized (lock) {
            if (connection != c) {
                return;
            }
            expected = closing || loginState != 1 && refused;
            connected = false;
            connection = null;
            loginState = 0;
        }
        synchronized (screen) {
            screenVersion++;
            screen.notifyAll();
        }
        for (Runnable hook : cancelHooks) {
            hook.run();
        }
        AppLog.info(getLogTag(), "Connection closed" + (reason != null ? ": " + reason : ""));
        Function1<? super DisconnectReason, Unit> listener = onDisconnected;
        if (listener != null) {
            listener.invoke(new DisconnectReason(expected, reason));
        }
    }

    public void disconnect(boolean forced) {
        Connection c;
        synchronized (lock) {
            c = connection;
            closing = true;
        }
        if (c != null && !forced && loginState == 1) {
            try {
                goToPage(PageType.Main);
                send("G\r");
                waitForText("嗎", 3000);
                send("y\r");
                waitForText("再見", 3000);
            } catch (Exception e) {
                AppLog.info(getLogTag(), "Logout screen not shown: " + e.getMessage());
            }
        }
        if (c != null) {
            c.disconnect();
        }
        synchronized (lock) {
            if (connection == c) {
                connection = null;
            }
            connected = false;
            loginState = 0;
        }
        synchronized (screen) {
            screenVersion++;
            screen.notifyAll();
        }
        pageStack.clear();
    }

    public void abortConnection(boolean forced) {
        disconnect(true);
    }

    public void close() {
        disconnect(true);
    }

    public void interrupt() {
        for (Runnable hook : cancelHooks) {
            hook.run();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public boolean hasSession() {
        return connected && loginState == 1;
    }

    /** The connection dropped unexpectedly while pages past the first were open: they can be restored. */
    public boolean needsRestore() {
        return !connected && !closing && pageStack.size() > 1;
    }

    @Override
    public boolean isLoggedIn() {
        // The web client (BrowseController) has no BBS login: its session is active once it has
        // opened the main page.
        return loginState == 1 && connected || sessionActive;
    }

    @Override
    public boolean isReady() {
        // "ready" is the web client's state (its post already has its web address; the post
        // screen offers no push or reply on it); the BBS session itself is never that
        return false;
    }

    @Override
    public void setBusy(boolean value) {
        busy = value;
    }

    /** 0: not logged in; 1: logged in. */
    public int getLoginState() {
        return isLoggedIn() ? 1 : 0;
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(LoginStatus status) {
        this.loginStatus = status;
    }

    public boolean hasNewMail() {
        return loginStatus != null && loginStatus.hasNewMail;
    }

    public String getUsername() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getLogTag() {
        return getClass().getSimpleName() + "#" + serialNumber;
    }

    @Override
    public String toString() {
        return getLogTag();
    }

    @Override
    public AsyncWorker.SerialExecutor getExecutor() {
        synchronized (lock) {
            if (executor == null) {
                executor = new AsyncWorker.SerialExecutor();
            }
            return executor;
        }
    }

    public AsyncWorker.SerialExecutor getWorkerExecutor() {
        return getExecutor();
    }

    @Override
    public void refresh() {
        for (Runnable hook : cancelHooks) {
            hook.run();
        }
    }

    // ---- keys and screen ----

    public ScreenBuffer getScreenBuffer() {
        return screen;
    }

    public String getScreenText() {
        synchronized (screen) {
            return screen.getText();
        }
    }

    public String getLine(int row) {
        synchronized (screen) {
            return screen.getLine(row);
        }
    }

    @Override
    public String readLine(int line) {
        return getLine(line);
    }

    @Override
    public String readScreenLine(int line, boolean inverse) {
        return getLine(inverse ? screen.rows - 1 - line : line);
    }

    @Override
    public String getPageText(String boardName) {
        return getScreenText();
    }

    public long getScreenChangeWait() {
        return timeout;
    }

    public long getLastScreenChanged() {
        return lastScreenChanged;
    }

    public long getLastIdleCheck() {
        return lastIdleCheck;
    }

    public boolean isGoingBack() {
        return goingBack;
    }

    public String getKeyString(int code) {
        return KEYS[KEY_INDEX[code]];
    }

    public String getKeyString(int code, int code2) {
        return getKeyString(code) + getKeyString(code2);
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    public void write(String text) {
        byte[] bytes = Big5Converter.getInstance().encode(text);
        Connection c = connection;
        if (c == null) {
            throw new IllegalStateException("Not connected");
        }
        try {
            c.writeAndFlush(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void send(String text) {
        write(text);
    }

    public void typeText(String text) {
        write(text);
    }

    public long getScreenVersion() {
        return screenVersion;
    }

    /** Blocks until the screen changes after version, or the timeout passes. */
    public boolean waitForChange(long version, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (screen) {
            while (screenVersion == version && connected) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    screen.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return screenVersion != version;
        }
    }

    /**
     * Waits until the screen matches one of the patterns (searched in the whole screen text).
     * @return the index of the pattern that matched, or -1 on timeout or disconnection
     */
    public int waitForScreen(int timeoutMs, Pattern... patterns) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (screen) {
            while (true) {
                String text = screen.getText();
                for (int i = 0; i < patterns.length; i++) {
                    if (patterns[i].matcher(text).find()) {
                        return i;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !connected) {
                    return -1;
                }
                try {
                    screen.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
    }

    /** Lets the screens caused by earlier keys arrive: waits until nothing came for a moment. */
    void waitForQuiet() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            long version = screenVersion;
            if (!waitForChange(version, 60)) {
                return;
            }
        }
    }

    /** Waits until the pattern is no longer on the screen. */
    boolean waitUntilGone(Pattern pattern, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (screen) {
            while (pattern.matcher(screen.getText()).find()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !connected) {
                    return false;
                }
                try {
                    screen.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public boolean waitForText(String text, int timeoutMs) {
        return waitForScreen(timeoutMs, Pattern.compile(Pattern.quote(text))) == 0;
    }

    /** Sends keys and waits for the screen they cause to match. */
    int sendAndWait(String keys, Pattern... patterns) throws WatchTimeoutException {
        waitForQuiet();
        long version = screenVersion;
        send(keys);
        waitForChange(version, timeout);
        int i = waitForScreen(timeout, patterns);
        if (i < 0) {
            throwTimeoutError();
        }
        return i;
    }

    public void waitForLineUpdate(int row) {
        waitForChange(screenVersion, 1000);
    }

    /** The TelnetExpector of this session (see ClientExtensionsKt), made with an EmailVerifyPage. */
    public Object expector;

    public void throwTimeoutError() throws WatchTimeoutException {
        throw WatchTimeoutException.timeoutWith("BBS screen not shown in " + timeout + " ms");
    }

    // ---- login ----

    /**
     * Logs in on a connected session and goes on to the main menu.
     * @return null when logged in, else the message to show
     */
    public String login(String username, String password, boolean saveCredentials, PttClient2.CallbackWrapper replyOptions) {
        try {
            return loginByKeys(username, password, replyOptions);
        } catch (WatchTimeoutException e) {
            AppLog.error(getLogTag(), "Login timed out", e);
            return isConnected() ? "登入逾時" : "連線已中斷";
        }
    }

    static final Pattern P_USERNAME = Pattern.compile(PROMPT_USERNAME);
    static final Pattern P_PASSWORD = Pattern.compile(PROMPT_PASSWORD);
    static final Pattern P_MAIN = Pattern.compile("【主功能表】");
    static final Pattern P_NEW_MAIL = Pattern.compile("你有新信件|您有新信件");
    static final Pattern P_UNREGISTERED = Pattern.compile("尚未通過註冊認證");
    static final Pattern P_CURRENT_EMAIL = Pattern.compile("目前聯絡信箱: *(\\S*)");

    String loginByKeys(String username, String password, PttClient2.CallbackWrapper replyOptions) throws WatchTimeoutException {
        // Callers that only set the connection config (the widget's login and check) are
        // connected here first.
        if (!isConnected() && connectionConfig != null) {
            String error = connect(connectionConfig);
            if (error != null) return error;
        }
        if (!isConnected()) {
            return "連線已中斷";
        }
        if (hasSession() && username.equalsIgnoreCase(account)) {
            // Already logged in as this user (a second search link on the same session).
            return null;
        }
        int first = waitForScreen(timeout, P_USERNAME, BbsScreens.LoginStep.OVERLOADED.pattern, BbsScreens.LoginStep.BANNED.pattern);
        if (first == 1) {
            return OVERLOADED;
        } else if (first == 2) {
            return BANNED;
        } else if (first < 0) {
            return isConnected() ? "登入逾時" : OVERLOADED;
        }
        long version = screenVersion;
        send(username + "\r");
        waitForChange(version, timeout);
        if (waitForScreen(timeout, P_PASSWORD) < 0) {
            throwTimeoutError();
        }
        version = screenVersion;
        send(password + "\r");
        waitForChange(version, timeout);
        LoginStatus status = loginStatus != null && username.equalsIgnoreCase(String.valueOf(loginStatus.username)) ? loginStatus : new LoginStatus();
        status.username = username;
        loginStatus = status;
        while (true) {
            int i = waitForScreen(timeout, BbsScreens.loginPatterns());
            String text = getScreenText();
            BbsScreens.LoginStep step = i < 0 ? null : BbsScreens.LoginStep.values()[i];
            if (step != null && step.error() != null) {
                return step.error();
            }
            switch (i) {
                case 0:
                    onLoggedIn(username, password);
                    return null;
                case 2: {
                    Boolean answer = status.clearOtherSessions;
                    if (answer == null) {
                        Boolean[] holder = {null};
                        Object gate = new Object();
                        replyOptions.invokeWith(value -> {
                            synchronized (gate) {
                                holder[0] = Boolean.TRUE.equals(value);
                                gate.notifyAll();
                            }
                            return Unit.INSTANCE;
                        });
                        synchronized (gate) {
                            long end = System.currentTimeMillis() + 5 * 60 * 1000;
                            while (holder[0] == null && System.currentTimeMillis() < end) {
                                try {
                                    gate.wait(1000);
                                } catch (InterruptedException e) {
                                    return "登入已取消";
                                }
                            }
                        }
                        answer = holder[0] != null ? holder[0] : Boolean.TRUE;
                        status.clearOtherSessions = answer;
                    }
                    send((answer ? "y" : "n") + "\r");
                    waitUntilGone(BbsScreens.LoginStep.DUPLICATE_SESSION.pattern, timeout);
                    break;
                }
                case 3:
                    send("y\r");
                    waitUntilGone(BbsScreens.LoginStep.FAILED_ATTEMPTS_LOG.pattern, timeout);
                    break;
                case 7:
                    if (P_NEW_MAIL.matcher(text).find()) {
                        status.hasNewMail = true;
                    }
                    if (P_UNREGISTERED.matcher(text).find()) {
                        status.isRegistered = false;
                        status.needsRegistration = true;
                    }
                    send(" ");
                    waitUntilGone(PRESS_ANY_KEY, timeout);
                    break;
                case 8: {
                    Object gate = new Object();
                    boolean[] done = {false};
                    // the screen's current contact e-mail (the verification screen shows and prefills it)
                    Matcher current = P_CURRENT_EMAIL.matcher(text);
                    replyOptions.invokeAction(current.find() ? current.group(1) : "", () -> {
                        synchronized (gate) {
                            done[0] = true;
                            gate.notifyAll();
                        }
                        return Unit.INSTANCE;
                    });
                    synchronized (gate) {
                        while (!done[0]) {
                            try {
                                gate.wait(1000);
                            } catch (InterruptedException e) {
                                return "登入已取消";
                            }
                        }
                    }
                    break;
                }
                default:
                    if (!isConnected()) {
                        return "連線已中斷";
                    }
                    throwTimeoutError();
            }
        }
    }

    private void onLoggedIn(String username, String password) {
        this.account = username;
        this.password = password;
        this.userId = username;
        this.loginUserId = username;
        this.loginState = 1;
        pageStack.clear();
        pageStack.push(new LoginPageState(connectionConfig, username, password));
        pageStack.push(new PageState(PageType.Main));
        loginSession = new LoginSession(getServerId(), username, password);
        AppLog.info(getLogTag(), "Logged in as " + username);
        // The session of the screens (not a widget's or a background check's) becomes the user's.
        PttClientManager manager = PttClientManager.getDefault();
        if (manager != null && manager.isCurrent(this)) {
            mong.moptt.service.SessionManager.getInstance().onClientChanged(loginSession, true);
        }
    }

    // ---- pages ----

    public PageStack getPageStack() {
        return pageStack;
    }

    public PageStack getPageStates() {
        return pageStack;
    }

    public List<PageState> getStateStack() {
        return pageStack.asList();
    }

    public PageStateHistory getHistory() {
        return history;
    }

    public void persistHistory() {
        history.setStatesFromList(pageStack);
    }

    public PageState getCurrentState() {
        return pageStack.peek();
    }

    @Override
    public PageState getCurrentPageState() {
        return getCurrentState();
    }

    public PageState getCurrentPage() {
        return getCurrentState();
    }

    @Override
    public PageState getPageState() {
        return getCurrentState();
    }

    public void setPageState(PageState state) {
        pushState(state);
    }

    public PageType getCurrentPageType() {
        return getPageType();
    }

    @Override
    public PageType getPageType() {
        PageState state = getCurrentState();
        return state != null ? state.Type : PageType.None;
    }

    protected void setPageType(PageType type) {
        if (type == PageType.Main) {
            pushState(new PageState(PageType.Main));
        } else {
            PageState state = getCurrentState();
            if (state != null) {
                state.Type = type;
            }
        }
    }

    @Override
    public void setPageMode(int pttMode) {
    }

    public void pushState(PageState state) {
        pageStack.push(state);
    }

    public PageState popState() {
        return pageStack.pop();
    }

    @Override
    public int getPageCount() {
        return pageStack.size();
    }

    public boolean isFirstPage() {
        return pageStack.size() <= 2;
    }

    public void setRestoreCancelled(boolean cancelled) {
        this.restoreCancelled = cancelled;
    }

    /** Goes to a page by keys from wherever the session is. */
    public void enterPage(PageType type) throws WatchTimeoutException {
        switchPage(type);
    }

    public void goToPage(PageType type) throws WatchTimeoutException {
        switchPage(type);
    }

    protected void switchPage(PageType pageType) throws WatchTimeoutException {
        if (pageType == PageType.Main) {
            toMainMenu();
            return;
        }
        toMainMenu();
        switch (pageType) {
            case Favorite:
                sendAndWait("F\r", BOARD_LIST_HEADER);
                pushBoardList(PageType.Favorite, true, "我的最愛");
                break;
            case Class:
                sendAndWait("C\r", BOARD_LIST_HEADER);
                pushBoardList(PageType.Class, false, "分類看板");
                break;
            case Hot:
                sendAndWait("C\r", BOARD_LIST_HEADER);
                pushBoardList(PageType.Class, false, "分類看板");
                sendAndWait("p", Pattern.compile("【熱門看板】"));
                pushBoardList(PageType.Hot, false, "熱門看板");
                break;
            case MailList:
            case MailMenu:
                sendAndWait("M\r", Pattern.compile("【郵件選單】"));
                pushState(new PageState(PageType.MailMenu));
                break;
            default:
                throw new UnsupportedOperationException("Page " + pageType);
        }
    }

    private void pushBoardList(PageType type, boolean favFolder, String name) {
        BoardListPageState state = new BoardListPageState(type, favFolder);
        state.BoardName = name;
        pushState(state);
    }

    /** Leaves pages with the left key until the main menu shows. */
    void toMainMenu() throws WatchTimeoutException {
        goingBack = true;
        try {
            for (int i = 0; i < 10; i++) {
                if (P_MAIN.matcher(getScreenText()).find()) {
                    break;
                }
                long version = screenVersion;
                send(KEY_LEFT);
                waitForChange(version, timeout);
            }
            if (!P_MAIN.matcher(getScreenText()).find()) {
                throwTimeoutError();
            }
        } finally {
            goingBack = false;
        }
        while (pageStack.size() > 0 && getPageType() != PageType.Main) {
            pageStack.pop();
        }
        if (pageStack.size() == 0) {
            pageStack.push(new PageState(PageType.Main));
        }
    }

    /** Work the screens call from the UI thread goes to the session's worker; elsewhere it runs now. */
    interface KeyWork {
        void run() throws WatchTimeoutException;
    }

    void onWorker(String what, KeyWork work) {
        Runnable task = () -> {
            try {
                work.run();
            } catch (Exception e) {
                AppLog.error(getLogTag(), what + " failed", e);
            }
        };
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            getExecutor().execute(task);
        } else {
            task.run();
        }
    }

    @Override
    public void goBack() {
        if (pageStack.size() <= 2) {
            return;
        }
        // The page is left at once, so what a screen checks right after goBack is already true;
        // from the UI thread only the key waits for the worker.
        PageState current = pageStack.pop();
        if (current.Type == PageType.Recent || current.Type == PageType.AllBoardSearch) {
            // These lists are the app's own; the BBS shows no page for them.
            return;
        }
        onWorker("Go back", () -> {
            long version = screenVersion;
            send(KEY_LEFT);
            waitForChange(version, timeout);
        });
    }

    public void exitPage() {
        goBack();
    }

    public void exitCurrentPage() {
        goBack();
    }

    /** Moves the cursor (the "&gt;" mark) to the item numbered index (1-based) on the list shown. */
    void moveCursorTo(int index) throws WatchTimeoutException {
        typeNumber(index);
        if (waitForScreen(timeout, Pattern.compile("^[>●]\\s*" + index + "\\s", Pattern.MULTILINE)) < 0) {
            throwTimeoutError();
        }
    }

    /**
     * Types a list's number and Enter, from a settled screen, so that a late redraw of the page left
     * before (two for the left key) is not taken for the answer to the number. Every key redraws:
     * the first answer is awaited, also when the cursor is on the row already, then the last redraw.
     */
    void typeNumber(int n) {
        waitForQuiet();
        long version = screenVersion;
        send(n + "\r");
        waitForChange(version, timeout);
        waitForQuiet();
    }

    /** Enters the item numbered index of the list shown: a folder, a class, or a board. */
    public void enterBoard(String boardName, int index) throws WatchTimeoutException {
        PageState current = getCurrentState();
        if (current != null && current.getClass() == PostListPageState.class
                && boardName.equals(((PostListPageState) current).BoardName)) {
            // the board the session is on (a reload): left for the list under it and entered again, as a refresh does
            goBack();
        }
        BoardListPageState list = getCurrentState() instanceof BoardListPageState ? (BoardListPageState) getCurrentState() : null;
        if (list == null) {
            enterBoardByName(boardName);
            return;
        }
        list.SelectedIndex = index;
        Board board = (Board) list.getBoards().get(index);
        // a list entered again (the post list enters the favourites first) holds no rows yet
        if (board == null) {
            board = (Board) boardMap.get(boardName);
        }
        if (board == null || board.Type == BoardType.Folder || board.Type == BoardType.Class) {
            openBoardList(boardName, index);
        } else {
            moveCursorTo(index);
            sendAndWait(KEY_RIGHT, P_POST_LIST);
            PostListPageState state = new PostListPageState();
            state.BoardName = boardName;
            state.BoardDescription = board.Description != null ? board.Description : "";
            pushState(state);
            postBuffer = getScreenText();
        }
    }

    public void enterBoard(String boardName) throws WatchTimeoutException {
        enterBoardByName(boardName);
    }

    public void enterBoardById(String boardName, int index) throws WatchTimeoutException {
        enterBoard(boardName, index);
    }

    /** Opens a board's post list by name ("s" prompt from the main menu). */
    public void enterBoardByName(String boardName) throws WatchTimeoutException {
        openBoard(boardName);
    }

    protected void openBoardList(String boardName, int index) throws WatchTimeoutException {
        BoardListPageState parent = (BoardListPageState) getCurrentState();
        moveCursorTo(index);
        sendAndWait(KEY_RIGHT, BOARD_LIST_HEADER);
        PageType type = parent.Type == PageType.Favorite || parent.Type == PageType.FolderInFavorite || parent.IsFavFolder
                ? PageType.FolderInFavorite : PageType.BoardList;
        BoardListPageState state = new BoardListPageState(PageType.BoardList, parent.IsFavFolder);
        state.Type = type;
        state.BoardName = boardName;
        state.index = index;
        pushState(state);
    }

    static final Pattern P_POST_LIST = Pattern.compile("【板主:|看板《");
    static final Pattern P_SELECT_BOARD = Pattern.compile("請輸入看板名稱");
    static final Pattern P_NO_BOARD = Pattern.compile("找不到這個看板|無此看板");

    protected void openBoard(String boardName) throws WatchTimeoutException {
        toMainMenu();
        sendAndWait("s", P_SELECT_BOARD);
        long version = screenVersion;
        send(boardName + "\r");
        waitForChange(version, timeout);
        int i = waitForScreen(timeout, P_POST_LIST, P_NO_BOARD, PRESS_ANY_KEY);
        if (i == 2 && !P_POST_LIST.matcher(getScreenText()).find()) {
            send(" ");
            i = waitForScreen(timeout, P_POST_LIST, P_NO_BOARD);
        }
        if (i == 1) {
            send(" ");
            throw new UnsupportedOperationException("找不到這個看板: " + boardName);
        } else if (i < 0) {
            throwTimeoutError();
        }
        PostListPageState state = new PostListPageState();
        state.BoardName = boardName;
        Board known = (Board) boardMap.get(boardName);
        if (known != null && known.Description != null) {
            state.BoardDescription = known.Description;
        }
        pushState(state);
        postBuffer = getScreenText();
    }

    public boolean isBoardAccessible(String boardName) {
        return isBoardAvailable(boardName);
    }

    @Override
    public boolean isBoardAvailable(String name) {
        // the mailbox (a mail's screen names no board) is there for every user logged in
        if (name == null || name.equals(MAIN_BOARD)) {
            return isLoggedIn();
        }
        // a board this session has entered or listed is there; asking the BBS again would move
        // the session off the screen it is on (the post being answered)
        for (PageState state : pageStack.items) {
            if (state instanceof PostListPageState && name.equalsIgnoreCase(((PostListPageState) state).BoardName)) {
                return true;
            }
        }
        if (boardMap.containsKey(name)) {
            return true;
        }
        try {
            for (Board b : findBoards(name)) {
                if (b.Name.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (WatchTimeoutException e) {
            AppLog.error(getLogTag(), "Board lookup timed out", e);
        }
        return false;
    }

    // ---- board lists ----

    /** Reads the rows of the board list on the screen. */
    public static List<Board> parseBoardRows(String screenText) {
        return BbsScreens.parseBoardRows(screenText);
    }

    /** Reads every page of the board list shown, paging down until the numbers start over. */
    public Board[] readBoardList() throws WatchTimeoutException {
        if (!(getCurrentState() instanceof BoardListPageState)) {
            return loadBoards();
        }
        return loadBoards();
    }

    protected Board[] loadBoards() throws WatchTimeoutException {
        if (waitForScreen(timeout, BOARD_LIST_HEADER) < 0) {
            throwTimeoutError();
        }
        // the BBS may write a list's screen in parts, its footer in the first: each page is read settled
        waitForQuiet();
        LinkedHashMap<Integer, Board> all = new LinkedHashMap<>();
        List<Board> page = parseBoardRows(getScreenText());
        int guard = 0;
        while (!page.isEmpty() && guard++ < 100) {
            boolean added = false;
            for (Board b : page) {
                if (!all.containsKey(b.Index)) {
                    all.put(b.Index, b);
                    added = true;
                }
            }
            if (!added || page.size() < 20) {
                break;
            }
            long version = screenVersion;
            send(KEY_PAGE_DOWN);
            if (!waitForChange(version, timeout)) {
                break;
            }
            waitForScreen(timeout, BOARD_LIST_HEADER);
            waitForQuiet();
            page = parseBoardRows(getScreenText());
        }
        if (all.size() > 20) {
            long version = screenVersion;
            send(KEY_HOME);
            waitForChange(version, 2000);
        }
        Board[] boards = all.values().toArray(new Board[0]);
        PageState state = getCurrentState();
        boolean favorites = state != null && (state.Type == PageType.Favorite
                || state instanceof BoardListPageState && ((BoardListPageState) state).IsFavFolder);
        if (state != null && state.Type == PageType.Favorite) {
            // the favourites read anew: a board no longer listed is no favourite
            Set<String> listed = new HashSet<>();
            for (Board b : boards) {
                listed.add(b.Name);
            }
            for (Object known : boardMap.values()) {
                if (!listed.contains(((Board) known).Name)) {
                    ((Board) known).IsFavorite = false;
                }
            }
        }
        for (Board b : boards) {
            // a class inside a board list opens as a folder (BoardListActivity opens folders)
            if (b.Type == BoardType.Class && state != null && state.Type != PageType.Class) {
                b.Type = BoardType.Folder;
            }
            b.CanBeAddedOrRemoved = b.Type == BoardType.Normal || favorites && b.Type == BoardType.Folder;
            // a board of another list is marked when it is among the favourites read
            b.IsFavorite = favorites || b.Type == BoardType.Normal && isFavorite(b.Name);
            if (b.Type == BoardType.Normal) {
                boardMap.put(b.Name, b);
            }
        }
        if (state instanceof BoardListPageState) {
            ((BoardListPageState) state).replaceBoards(boards);
        }
        return boards;
    }

    public Board[] getFavorites() throws WatchTimeoutException {
        return getFavoriteBoards();
    }

    /** The favourites, read from their page (the main screen's first tab). */
    public Board[] getFavoriteBoards() throws WatchTimeoutException {
        enterPage(PageType.Favorite);
        return loadBoards();
    }

    public Board[] getHotBoards() throws WatchTimeoutException {
        enterPage(PageType.Hot);
        return loadHotBoards();
    }

    protected Board[] loadHotBoards() throws WatchTimeoutException {
        return loadBoards();
    }

    public Board[] getClassBoards() throws WatchTimeoutException {
        enterPage(PageType.Class);
        return loadBoards();
    }

    protected Board[] loadAllBoards() throws WatchTimeoutException {
        return getClassBoards();
    }

    protected Board[] loadFolder(String folderName) throws WatchTimeoutException {
        BoardListPageState list = (BoardListPageState) getCurrentState();
        for (Object o : list.getBoards().values()) {
            Board b = (Board) o;
            if (b.Name.equals(folderName)) {
                openBoardList(folderName, b.Index);
                return loadBoards();
            }
        }
        return new Board[0];
    }


    /** Board names that start with the query, by the BBS's own name completion (space key). */
    public Board[] findBoards(String query) throws WatchTimeoutException {
        List<Board> result = new ArrayList<>();
        if (query == null || !query.matches("[A-Za-z0-9_\\-.]+")) {
            return new Board[0];
        }
        toMainMenu();
        sendAndWait("s", P_SELECT_BOARD);
        send(query);
        Pattern typed = Pattern.compile("請輸入看板名稱[^\\n]*?[:：] ?" + Pattern.quote(query) + "\\s*$", Pattern.MULTILINE);
        if (waitForScreen(timeout, typed) < 0) {
            throwTimeoutError();
        }
        sendAndWait(" ", BbsScreens.SEARCH_LIST, BbsScreens.NO_MATCH, BbsScreens.PROMPT_NAME);
        for (String name : BbsScreens.parseBoardSearch(getScreenText())) {
            result.add(searched(name));
        }
        sendAndWait("\u0003", P_MAIN);
        return result.toArray(new Board[0]);
    }

    private Board searched(String name) {
        Board known = (Board) boardMap.get(name);
        Board b = new Board(name, known != null ? known.Description : null);
        b.Type = BoardType.Searched;
        b.IsFavorite = isFavorite(name);
        b.CanBeAddedOrRemoved = true;
        return b;
    }

    private boolean isFavorite(String name) {
        Board known = (Board) boardMap.get(name);
        return known != null && known.IsFavorite;
    }

    // ---- favourites ----

    static final Pattern P_CONFIRM_DELETE = Pattern.compile("確定刪除");
    static final Pattern P_NEW_ORDER = Pattern.compile("請輸入新次序");

    private boolean onFavoriteList() {
        PageState state = getCurrentState();
        return state != null && (state.Type == PageType.Favorite
                || state instanceof BoardListPageState && ((BoardListPageState) state).IsFavFolder);
    }

    /** Adds a board (by name) to the favourites; index is the board's place in the list shown. */
    public void addFavoriteBoard(String name, int index) throws WatchTimeoutException {
        addFavoriteByName(name, index);
    }

    public void addFavorite(String name, int index) {
        onWorker("Add favourite", () -> addFavoriteByName(name, index));
    }

    protected void addFavoriteByName(String name, int index) throws WatchTimeoutException {
        boolean here = onFavoriteList();
        if (!here) {
            PageType back = getPageType();
            List<PageState> lists = boardListsShown();
            enterPage(PageType.Favorite);
            addOnFavoriteList(name);
            if (lists != null) {
                enterAgain(lists);
            } else if (back != PageType.Favorite && back != PageType.Main && back != PageType.None) {
                goBack();
            }
        } else {
            addOnFavoriteList(name);
        }
        Board b = (Board) boardMap.get(name);
        if (b != null) {
            b.IsFavorite = true;
        }
    }

    /** The class, hot and folder lists above the main menu when the session is on one of them, else null. */
    private List<PageState> boardListsShown() {
        List<PageState> lists = new ArrayList<>();
        for (PageState page : pageStack.items) {
            if (page.Type == PageType.Main) {
                lists.clear();
            } else if (page instanceof BoardListPageState
                    && (page.Type == PageType.Class || page.Type == PageType.Hot || page.Type == PageType.BoardList)) {
                lists.add(page);
            } else if (!(page instanceof LoginPageState)) {
                return null;
            }
        }
        return lists.isEmpty() ? null : lists;
    }

    /** Goes from the favourites page back to the lists the session was on, by their keys; their states are kept. */
    private void enterAgain(List<PageState> lists) throws WatchTimeoutException {
        for (PageState page : lists) {
            if (page.Type == PageType.BoardList) {
                openBoardList(((BoardListPageState) page).BoardName, ((BoardListPageState) page).index);
            } else {
                enterPage(page.Type);
            }
        }
        while (getPageType() != PageType.Main) {
            popState();
        }
        lists.forEach(this::pushState);
    }

    private void addOnFavoriteList(String name) throws WatchTimeoutException {
        sendAndWait("a", P_SELECT_BOARD);
        long version = screenVersion;
        send(name + "\r");
        waitForChange(version, timeout);
        if (waitForScreen(timeout, BOARD_LIST_HEADER) < 0) {
            throwTimeoutError();
        }
    }

    public void removeFavoriteBoard(String name, int index) throws WatchTimeoutException {
        removeFavoriteByKeys(name, index);
    }

    /** Removes the favourite numbered index, after checking it bears that name. */
    public void removeFavorite(String boardName, int position) {
        onWorker("Remove favourite", () -> removeFavoriteByKeys(boardName, position));
    }

    void removeFavoriteByKeys(String boardName, int position) throws WatchTimeoutException {
        boolean here = onFavoriteList();
        List<PageState> lists = here ? null : boardListsShown();
        if (!here) {
            enterPage(PageType.Favorite);
            position = -1;
        }
        List<Board> shown = parseBoardRows(getScreenText());
        boolean named = false;
        for (Board b : shown) {
            named |= b.Index == position && b.Name.equals(boardName);
        }
        if (!named) {
            // no row of that number bears the name here (a row number of another list, or off the screen): the name is looked up
            position = -1;
        }
        if (position < 0) {
            for (Board b : shown) {
                if (b.Name.equals(boardName)) {
                    position = b.Index;
                }
            }
            if (position < 0) {
                // the whole list is read, from its first row (the BBS may show a later screen)
                long version = screenVersion;
                send(KEY_HOME);
                waitForChange(version, 2000);
                for (Board b : loadBoards()) {
                    if (b.Name.equals(boardName)) {
                        position = b.Index;
                    }
                }
            }
        }
        if (position >= 0) {
            moveCursorTo(position);
            sendAndWait("d", P_CONFIRM_DELETE);
            long version = screenVersion;
            send("y\r");
            waitForChange(version, timeout);
            waitForScreen(timeout, BOARD_LIST_HEADER);
            Board b = (Board) boardMap.get(boardName);
            if (b != null) {
                b.IsFavorite = false;
            }
        }
        if (lists != null) {
            enterAgain(lists);
        } else if (!here) {
            // from another list: off the favourites page again, as addFavoriteByName leaves it
            goBack();
        }
    }

    /** Moves the favourite at list position from (0-based) to position to. */
    /** Moves the favourite numbered from (the BBS's numbers, Board.Index, as the lists pass them) to number to. */
    public void moveFavorite(int from, int to) {
        onWorker("Move favourite", () -> moveFavoriteByKeys(from, to));
    }

    void moveFavoriteByKeys(int from, int to) throws WatchTimeoutException {
        if (!onFavoriteList()) {
            enterPage(PageType.Favorite);
        }
        moveCursorTo(from);
        sendAndWait("M", P_NEW_ORDER);
        long version = screenVersion;
        send(to + "\r");
        waitForChange(version, timeout);
        waitForScreen(timeout, BOARD_LIST_HEADER);
    }

    // ---- user ----

    static final Pattern P_USER_INFO = Pattern.compile("代號暱稱");

    public UserInfo getUserInfo() throws WatchTimeoutException {
        toMainMenu();
        sendAndWait("U\r", Pattern.compile("【個人設定】"));
        sendAndWait("I\r", P_USER_INFO);
        waitForScreen(1000, Pattern.compile("聯絡信箱"));
        UserInfo info = UserInfo.parseSelf(getScreenText());
        toMainMenu();
        return info;
    }

    // ---- posts (read from the screens of a board) ----

    static final Pattern POST_ROW = Pattern.compile(
            "^[>●\\s]*(\\d+|★)\\s*([+~mMsS!=]?)\\s*(爆|X\\d|\\d+)?\\s+(\\d{1,2}/\\d{2})\\s+(\\S+)\\s+(□|R:|轉)\\s*(.*?)\\s*$");

    public Post[] parsePosts(String text, boolean isGood) {
        List<Post> posts = new ArrayList<>();
        String[] lines = text.split("\n");
        for (int row = 3; row < lines.length && row < 23; row++) {
            Matcher m = POST_ROW.matcher(lines[row]);
            if (!m.find()) {
                continue;
            }
            Post p = new Post();
            p.ID = "★".equals(m.group(1)) ? -1 : Integer.parseInt(m.group(1));
            p.State = m.group(2).isEmpty() || "+".equals(m.group(2)) && false ? PostState.Read : PostState.NonRead;
            p.RecommendString = m.group(3) != null ? m.group(3) : "";
            p.ShortDateString = m.group(4);
            p.Author = m.group(5);
            p.Modifier = m.group(2);
            p.Prefix = m.group(6);
            p.parseTitle(m.group(7));
            if (!isGood || "m".equalsIgnoreCase(m.group(2))) {
                posts.add(p);
            }
        }
        return posts.toArray(new Post[0]);
    }

    protected Post[] loadPosts(String boardName) throws WatchTimeoutException {
        // the rows are drawn once the list's footer is (as PttPostClient.readListRows waits)
        waitForScreen(timeout, PttPostClient.P_LIST_FOOTER);
        postBuffer = getScreenText();
        return parsePosts(postBuffer, false);
    }

    public Post[] getNewPosts(String boardName) throws WatchTimeoutException {
        return loadPosts(boardName);
    }

    public String getGoToPostString(int i) {
        return i + "\r";
    }

    public boolean searchPosts(String board, String keyword, PostSearchType type, boolean isPushType) throws WatchTimeoutException {
        return false;
    }

    protected MarrowItem[] loadMarrow(String board) throws WatchTimeoutException {
        return new MarrowItem[0];
    }

    protected void openMarrow(String boardName) throws WatchTimeoutException {
        MarrowPageState state = new MarrowPageState();
        state.BoardName = boardName;
        pushState(state);
    }

    @Override
    public PostContentInline[] fetchPostContent(String boardName, Post post, FetchOptions options) throws WatchTimeoutException {
        return new PostContentInline[0];
    }

    /** The account and server, for the web client of the mixed mode. */
    public ConnParams getTransport() {
        ConnParams params = new ConnParams();
        params.userId = account;
        params.password = password;
        params.mode = getServerId();
        params.guest = isBrowseMode();
        return params;
    }

    @Override
    public Post getPost() {
        return currentPost;
    }

    @Override
    public String request(CommentVoteType request, String input, ValueHolder errorHolder) throws IOException {
        return null;
    }

    public void restoreState(PageStateHistory history, boolean reconnect) {
        pageStack.clear();
        while (history.getQueue() != null && history.getQueue().size() > 0) {
            PageState state = (PageState) history.getQueue().remove();
            if (state instanceof LoginPageState) {
                LoginPageState login = (LoginPageState) state;
                if (!isConnected()) {
                    connect(login.host, null);
                }
                String error = login(login.Username, login.Password, false, ReplyOptions.of(true));
                if (error != null) {
                    throw new app.ansi.SessionRecoveryException(new IOException(error));
                }
            } else if (restoreCancelled || state.Type == PageType.Main) {
                continue;
            } else {
                try {
                    if (state.Type == PageType.Favorite || state.Type == PageType.Class || state.Type == PageType.Hot) {
                        enterPage(state.Type);
                    } else if (state instanceof BoardListPageState && ((BoardListPageState) state).index > 0
                            && getCurrentState() instanceof BoardListPageState) {
                        enterBoard(((BoardListPageState) state).BoardName, ((BoardListPageState) state).index);
                    } else if (state instanceof PostListPageState && state.Type == PageType.PostList
                            && !(state instanceof SearchPostListPageState) && ((PostListPageState) state).BoardName != null) {
                        openBoard(((PostListPageState) state).BoardName);
                    } else {
                        // Pages the BBS needs no keys for (the app's own lists, posts read again by
                        // their screens) come back as they were.
                        pushState(state);
                    }
                } catch (WatchTimeoutException e) {
                    throw new app.ansi.SessionRecoveryException(e);
                }
            }
        }
    }
}
