/*
 * Keeps the connection and login state of a chat client and passes socket callbacks on to a
 * ChatClientListener. connect() builds a new socket through SocketClient.create from the
 * subclass's getUrl() and the static webSocketEnabled flag, carrying over anything still pending
 * on the old socket. The socket reports back through the SocketCallback methods, which update the
 * connecting, connected and loggedIn flags. On a new connection, onConnected calls the subclass
 * hook onLoggedOut, and subclasses call login() once they accept the credentials. fetchConfig runs
 * on its own thread and may change webSocketEnabled for later connect calls.
 */
package mong.moptt.chat;

import android.os.Handler;

import com.google.gson.JsonElement;

import app.ansi.AppLog;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayDeque;

import mong.moptt.ServerList;
import mong.moptt.service.RestTemplateFactory;

import org.json.JSONArray;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public abstract class ChatClientBase implements SocketCallback {
    private String username;
    private String password;
    private int mode;

    private boolean loggedIn;
    private LoginSession session;

    private boolean connected;
    private boolean connecting;
    int retryCount = 0;
    boolean connectFailed = false;
    boolean stopped = false;
    Handler handler = new Handler();

    protected SocketClient socket;
    protected ChatClientListener listener;

    /**
     * Static and shared by every client: fetchConfig's thread writes it and connect reads it, so a
     * connect that runs before the config arrives uses the default true.
     */
    private static boolean webSocketEnabled = true;

    protected static String getServerUrl() {
        return ServerList.getInstance().getChatServer();
    }


    /**
     * Returns at once; the thread makes up to three GET attempts with no delay between them and
     * stops at the first 200 response whose flag it could read. A non-OK status, or any exception
     * (bad body, missing field), moves on to the next attempt, and after three failures the flag
     * keeps its current value.
     */
    public static void fetchConfig() {
        new Thread(() -> {
            // Attempt to fetch config up to 3 times with retry
            String address = getServerUrl() + "/config";
            for (int i = 0; i < 3; i++) {
                try {
                    RestTemplate template = RestTemplateFactory.createRestTemplate();
                    ResponseEntity<JsonElement> response = template.getForEntity(address, JsonElement.class);
                    if (response.getStatusCode() == HttpStatus.OK) {
                        JsonElement config = response.getBody();
                        webSocketEnabled = config.getAsJsonObject().get("enableWebSocket").getAsBoolean();
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public ChatClientBase(ChatClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnecting() {
        connecting = true;
        listener.onConnecting();
    }

    @Override
    public void onReconnecting() {
        connecting = true;
        listener.onReconnecting();
    }

    @Override
    public synchronized void onConnected() {
        // Retry state is reset on every connect callback, including repeated ones that return
        // early below.
        retryCount = 0;
        connectFailed = false;

        // Only the first onConnected call after a disconnect reaches the listener; onDisconnected
        // clears this flag.
        if(connected) {
            return;
        }

        listener.onConnected();
        AppLog.verbose("ChatClientBase", "Connected");
        connecting = false;
        connected = true;
        // A fresh connection starts logged out, and the hook runs only after connected has been
        // set.
        onLoggedOut();
    }

    private void handleError(Exception e) {
        if (e != null) {
            AppLog.error("ChatClientBase", e.getMessage(), e);
        }

        // Once a disconnect with an error has set connectFailed, later errors skip this message,
        // so a failed reconnect is reported only through onReconnectFailed.
        if (!connectFailed) {
            listener.onLoginFailed("無法連接到伺服器");
        }
    }

    @Override
    public void onDisconnected(Exception e) {
        loggedIn = false;
        connected = false;
        connecting = false;

        if(e != null) {
            AppLog.verbose("ChatClientBase", "Disconnected:" + e.getMessage());
        } else {
            AppLog.verbose("ChatClientBase", "Disconnected");
        }

        // Only a disconnect that carries an exception counts as a failure; with null the flags are
        // cleared but the listener is not told.
        if(e != null) {
            connectFailed = true;

            if (!stopped) {
                AppLog.verbose("ChatClientBase", "Reconnect failed");
            }

            listener.onReconnectFailed();
        }
    }

    @Override
    public void onError2(Exception e) {
        // Errors during a connection attempt are reported as login failures; after that, the
        // message goes to onError.
        if(connecting) {
            handleError(e);
        } else {
            listener.onError(e.getMessage());
        }
    }

    /**
     * Copy of the credentials taken by login(); Serializable so it can be stored or passed on.
     */
    public static class LoginSession implements Serializable {
        public String username;
        public String password;
        public int mode;

        @Override
        public String toString() {
            return "Session:" + this.username;
        }
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getMode() {
        return mode;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }

        AppLog.verbose("ChatClientBase", "Connecting...");

        try {
            ArrayDeque queue = null;

            // The pending queue is cloned before the old socket is closed, and flushQueue hands
            // those items to the new socket.
            if (socket != null) {
                queue = socket.getPendingQueue().clone();
                socket.closeSocket();
            }
            socket = SocketClient.create(getUrl(), webSocketEnabled, this);

            if (queue != null) {
                socket.flushQueue(queue);
            }
        } catch (URISyntaxException e) {
            // A bad server URL from create ends the attempt with a fixed login-failure message.
            listener.onLoginFailed("伺服器目前無法連接，請稍後再試");
        }
    }

    public void close() {
        // stopped is never reset here; in onDisconnected it only decides whether a log line is
        // written.
        stopped = true;

        if (socket != null) {
            socket.closeSocket();
        }

        connecting = false;
        connected = false;
    }

    /**
     * Closes the socket but changes no flags itself.
     */
    public void disconnect() {
        if(socket != null) {
            socket.closeSocket();
        }
    }

    protected void onLoginFailed(String reason) {
        listener.onLoginFailed("登入失敗: " + reason);
    }

    protected abstract void onLoggedOut();

    protected abstract String getUrl();

    /**
     * Marks the client logged in until the next onDisconnected and stores the current credentials
     * as the session.
     */
    protected void login() {
        loggedIn = true;
        LoginSession session = new LoginSession();
        session.username = getUsername();
        session.password = getPassword();
        session.mode = getMode();
        this.session = session;
        listener.onLogin();
    }

    @Override
    public void onEvent(String name, JSONArray args, io.socket.client.Ack ack) {
    }

    @Override
    public void onStatus(String message) {
        // Status text is always forwarded with color 0 and as sticky.
        listener.onStatus(message, 0, true);
    }

    public interface ChatClientListener {
        public void onConnecting();
        public void onReconnecting();

        public void onConnected();
        public void onStatus(String message, int color, boolean sticky);
        public void onLoginFailed(String reason);

        public void onLogin();
        public void onReconnectFailed();
        public void onError(String message);
    }
}
