/*
 * Wraps a Socket.IO connection and forwards its lifecycle and server events to a SocketCallback.
 * create sets the transports, reconnection limits and an OkHttp client whose cookies persist per
 * host, registers the lifecycle listeners and starts connecting. Until the connect event arrives,
 * emits wait in pendingEvents, and flushPending replays them. Events subscribed with listenEvent
 * are packed into a JSONArray for the callback's onEvent. Listener registrations are tracked in a
 * static map by event name, which is shared by every instance.
 */
package mong.moptt.chat;

import android.net.Uri;
import android.os.Handler;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.ansi.AppLog;


import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import mong.moptt.App;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketClient {
    private Socket socket;
    private boolean hadError;
    /**
     * True from connect() until the connect event; while it is set, emitNow queues events instead
     * of sending them.
     */
    private boolean connecting;
    private SocketCallback listener;
    /**
     * Events emitted while connecting, kept in arrival order and cleared by closeSocket.
     */
    ArrayDeque pendingEvents = new ArrayDeque();
    private ClearableCookieJar cookieJar;
    /**
     * Static, so one entry per event name is shared by all instances; adding a listener under a
     * name first detaches whatever listener was tracked for it.
     */
    public static HashMap pendingListeners = new HashMap();

    private void onReconnecting(Object[] args) {
        AppLog.verbose("SocketIO", "Reconnecting");
        this.listener.onReconnecting();
        this.listener.onStatus("嘗試重新連線中...");
    }

    private void onReconnected(Object[] args) {
        AppLog.verbose("SocketIO", "Reconnected");
        this.listener.onStatus("已重新建立連線");
    }

    /**
     * Reported as status, then error, then disconnect, after the reconnection attempts set in
     * connect have run out.
     */
    private void onReconnectFailed(Object[] args) {
        AppLog.verbose("SocketIO", "Reconnect failed");
        Exception error = new Exception("無法連接到伺服器，請檢查網路狀況是否穩定，也有可能是伺服器壞掉了。");
        this.listener.onStatus(error.getMessage());
        this.listener.onError2(error);
        this.listener.onDisconnected(error);
    }

    private void onServerEvent(String name, Object[] args1) {
        JSONArray arr = new JSONArray();

        for (Object arg : args1) {
            arr.put(arg);
        }

        // No Ack is passed along with server events.
        this.listener.onEvent(name, arr, (Ack)null);
    }

    /**
     * The entry is dropped even if its listener has already been collected and so cannot be
     * detached.
     */
    private void removeListener(String name) {
        WeakReference<Emitter.Listener> weakRef = (WeakReference)pendingListeners.get(name);
        if (weakRef != null) {
            Emitter.Listener ref = weakRef.get();
            if (ref != null) {
                this.socket.off(name, ref);
            }

            pendingListeners.remove(name);
        }

    }

    private void connect(String url, boolean websocket, SocketCallback callback) throws URISyntaxException {
        AppLog.verbose("SocketIO", "Connecting...");
        this.listener = callback;
        IO.Options opts = new IO.Options();
        // forceNew gives this socket its own Manager instead of sharing one per URL.
        opts.forceNew = true;
        if (websocket) {
            AppLog.verbose("SocketIO", "Use WebSocket transport");
            opts.transports = new String[]{"websocket", "polling"};
        } else {
            AppLog.verbose("SocketIO", "Use Polling transport");
            opts.transports = new String[]{"polling"};
        }

        // Up to 10 reconnection attempts, with the delay starting at 2 s and capped at 30 s, and a
        // 20 s connect timeout.
        opts.reconnection = true;
        opts.reconnectionAttempts = 10;
        opts.reconnectionDelay = 2000L;
        opts.reconnectionDelayMax = 30000L;
        opts.timeout = 20000L;
        opts.callFactory = this.createHttpClient(url);
        // Polling requests and the WebSocket share one OkHttp client and therefore one cookie jar.
        opts.webSocketFactory = (OkHttpClient) opts.callFactory;
        AppLog.info("SocketIO", "Connect url: " + url);
        this.socket = IO.socket(url, opts);
        // If the socket already reports connected, onConnectReady is posted on the calling
        // thread's looper so the callback still gets onConnected.
        if (this.socket.connected()) {
            AppLog.verbose("SocketIO", "Already connected");
            (new Handler()).post(() -> {
                this.onConnectReady();
            });
        }

        // Listeners are attached before socket.connect so that no lifecycle event is missed.
        this.addListener("connect", (args) -> {
            this.onConnect(args);
        });
        this.addListener("connect_timeout", (args) -> {
            this.onConnectTimeout(args);
        });
        this.addListener("disconnect", (args) -> {
            this.onDisconnect(args);
        });
        this.addListener("error", (args) -> {
            this.onSocketError(args);
        });
        this.addListener("reconnecting", (args) -> {
            this.onReconnecting(args);
        });
        this.addListener("reconnect", (args) -> {
            this.onReconnected(args);
        });
        this.addListener("reconnect_failed", (args) -> {
            this.onReconnectFailed(args);
        });
        this.connecting = true;
        listener.onConnecting();
        this.socket.connect();
    }

    public static SocketClient create(String url, boolean websocket, SocketCallback callback) throws URISyntaxException {
        SocketClient self = new SocketClient();
        self.connect(url, websocket, callback);
        return self;
    }

    /**
     * Cookies persist in SharedPreferences named after the URL's host, or after the whole URL if
     * parsing throws. The interceptor gives every request a 60 s read timeout.
     */
    private OkHttpClient createHttpClient(String url) {
        String host = url;

        try {
            Uri uri = Uri.parse(url);
            host = uri.getHost();
        } catch (Exception e) {
            ;
        }

        this.cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(App.getInstance().getSharedPreferences(host, 0)));
        OkHttpClient httpClient = (new OkHttpClient.Builder()).addInterceptor((chain) -> {
            return chain.withReadTimeout(60, TimeUnit.SECONDS).proceed(chain.request());
        }).cookieJar(this.cookieJar).build();
        return httpClient;
    }

    private void onConnectReady() {
        this.listener.onConnected();
    }

    private void onConnect(Object[] args) {
        AppLog.verbose("SocketIO", "Connected");
        this.connecting = false;
        this.listener.onConnected();
    }

    private void onConnectTimeout(Object[] args) {
        AppLog.verbose("SocketIO", "Connect timeout");
        this.listener.onStatus("連線逾時，等待重新連線...");
    }

    private void onDisconnect(Object[] args) {
        String reason = "none";
        if (args.length == 1) {
            Object arg = args[0];
            if (arg instanceof String) {
                reason = (String)arg;
            }
        }

        AppLog.verbose("SocketIO", "Disconnected: " + reason);
        // The reason is only logged; the callback always receives a null exception here.
        this.listener.onDisconnected((Exception)null);
    }

    private void onSocketError(Object[] args) {
        // The first argument may be an Exception, another payload, or absent.
        Object arg = args.length > 0 ? args[0] : null;
        AppLog.error("SocketIO", "Error occurred", arg instanceof Exception ? (Exception)arg : new Exception(String.valueOf(arg)));
        this.hadError = true;
    }

    /**
     * off(name) removes every listener for the name, including any from addListener, so repeated
     * calls leave a single subscription.
     */
    public void listenEvent(String name) {
        this.socket.off(name);
        this.socket.on(name, (args) -> {
            this.onServerEvent(name, args);
        });
    }

    /**
     * Replaces the tracked listener for the name, so each name has at most one tracked lifecycle
     * listener.
     */
    public void addListener(String name, Emitter.Listener l) {
        this.removeListener(name);
        pendingListeners.put(name, new WeakReference(l));
        this.socket.on(name, l);
    }

    /**
     * Uses once, so the listener fires a single time and detaches itself; its entry stays in
     * pendingListeners until the name is registered again.
     */
    public void addAckListener(String name, Emitter.Listener l) {
        this.removeListener(name);
        pendingListeners.put(name, new WeakReference(l));
        this.socket.once(name, l);
    }

    /**
     * Replays items in FIFO order through emitNow, which sends each one unless the socket is still
     * connecting.
     */
    public void flushQueue(ArrayDeque queue) {
        AppLog.verbose("SocketIO", "Process " + queue.size() + " queued messages");

        while(queue.size() > 0) {
            SocketClient.QueuedEvent item = (SocketClient.QueuedEvent)queue.remove();
            this.resendEvent(item);
        }

    }

    public void flushPending() {
        this.flushQueue(this.pendingEvents);
    }

    public void openSocket() {
        this.socket.connect();
    }

    /**
     * Queued events are discarded and stored cookies are cleared, so a later connection starts
     * without cookies.
     */
    public void closeSocket() {
        this.socket.close();
        this.pendingEvents.clear();
        if (this.cookieJar != null) {
            this.cookieJar.clear();
        }

    }

    public void emitEvent(String event) {
        this.emitJson(event, (JSONObject)null);
    }

    public void emitJson(String event, JSONObject data) {
        this.emitWithAck(event, data, (AckCallback)null);
    }

    /**
     * data is wrapped as the single argument and may be null, as emitEvent passes.
     */
    public void emitWithAck(String event, JSONObject data, SocketClient.AckCallback ack) {
        this.emitNow(event, new Object[]{data}, ack);
    }

    /**
     * Events wait in the queue while connecting; otherwise the ack arguments are copied into a
     * JSONArray, and any exception the callback throws is logged instead of propagating into the
     * socket's thread.
     */
    public void emitNow(String event, Object[] arr, final SocketClient.AckCallback ack) {
        if (this.connecting) {
            AppLog.info("SocketIO", "Socket is still connecting, enqueue the event (" + event + ")");
            SocketClient.QueuedEvent item = new SocketClient.QueuedEvent();
            item.name = event;
            item.args = arr;
            item.ack = ack;
            this.pendingEvents.add(item);
        } else {
            AppLog.verbose("SocketIO", "Emitting event (" + event + ")");
            Ack socketAck;
            if (ack == null) {
                socketAck = null;
            } else {
                socketAck = new Ack() {
                    @Override
                    public void call(Object... objects) {
                        AppLog.verbose("SocketIO", "Event ack (" + event + ")");
                        JSONArray arr = new JSONArray();

                        for (Object obj : objects) {
                            arr.put(obj);
                        }

                        try {
                            ack.onAck(arr);
                        } catch (Exception e) {
                            AppLog.error("SocketIO", "Error occurs on event callback", e);
                        }

                    }
                };
            }

            this.socket.emit(event, arr, socketAck);
        }

    }

    public void resendEvent(SocketClient.QueuedEvent item) {
        this.emitNow(item.name, item.args, item.ack);
    }

    public ArrayDeque getPendingQueue() {
        return this.pendingEvents;
    }

    public interface AckCallback {
        void onAck(JSONArray args);
    }

    /**
     * A deferred emit: event name, arguments and optional ack callback.
     */
    static class QueuedEvent {
        String name;
        Object[] args;
        SocketClient.AckCallback ack;
    }
}
