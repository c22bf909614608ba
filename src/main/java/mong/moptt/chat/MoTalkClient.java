/*
 * Runs one chat session over a socket connection. connect first requests a session token through
 * MoTalkApi when none is cached, then connects through the base class. onConnected sends
 * authenticate with that token, and the authenticated reply triggers beginTalk; a null error in
 * the begin reply leads to login. login starts a private store thread, flushes queued socket
 * events, fetches unread messages and drains messages queued while logged out. Incoming messages
 * go to the store thread, which saves them, skips blocked senders, acknowledges them to the server
 * and notifies the listener through the handler.
 */
package mong.moptt.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.ansi.AutoResetEvent;
import app.ansi.AppLog;
import app.ansi.PairCallback;
import app.ansi.WatchTimeoutException;

import io.socket.client.Ack;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import com.google.gson.annotations.SerializedName;

import mong.moptt.App;
import mong.moptt.ServerList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoTalkClient extends ChatClientBase {
    /**
     * Message database for the current user, replaced in setUsername; incoming messages are saved
     * to it on the store thread.
     */
    MessageStore store;
    /**
     * Sent in the authenticate event; while null, connect requests a new token through MoTalkApi
     * instead of opening the socket. It is loaded in setUsername and cleared when a disconnect
     * happens during authentication.
     */
    String sessionToken;
    /**
     * True from sending authenticate until its reply arrives; onDisconnected treats a disconnect
     * in this window as a rejected token.
     */
    boolean authenticating;
    Handler storeHandler;
    /**
     * Created in login and shut down in stopStoreThread; handleIncoming posts to storeHandler, so
     * that handler is null outside this window.
     */
    HandlerThread storeThread;
    /**
     * Rebuilt on each connect that has a token; deliverMessage neither stores nor notifies
     * messages from targets it contains.
     */
    TalkBlockList cache;
    /**
     * One-shot flag: when set, the begin request carries active=true, and a successful begin reply
     * clears it.
     */
    boolean active;
    boolean unreadFetched;
    /**
     * connect does nothing while this is true.
     */
    boolean stopped2;
    /**
     * Messages given to sendMessage while logged out, sent in FIFO order by sendQueued after
     * login.
     */
    ArrayDeque pendingQueue = new ArrayDeque();
    Handler mainHandler;

    public MoTalkClient(MoTalkClient.MoTalkListener listener) {
        super(listener);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The client carries both the session token and the credentials; connect uses it to build the
     * block list.
     */
    public MoTalkApi newTokenRequest() {
        MoTalkApi api = new MoTalkApi(this.getUrl());
        api.setToken(this.getSessionToken());
        api.setCredentials(this.getMode(), this.getUsername(), this.getPassword());
        return api;
    }

    public TalkBlockList getRelation() {
        return this.cache;
    }

    public MoTalkClient.MoTalkListener getListener() {
        return (MoTalkClient.MoTalkListener) this.listener;
    }

    public MessageStore getStore() {
        return this.store;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * Every connect notification from the socket starts authentication again with the current
     * token.
     */
    @Override
    public synchronized void onConnected() {
        super.onConnected();
        this.authenticate();
    }

    @Override
    public void onEvent(String name, JSONArray args, Ack ack) {
        // Off the main looper the event is reposted through the handler and comes back here
        // through onEventMain. Only this check ends the cycle, so the handler has to run on the
        // main looper.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            this.handler.post(() -> {
                this.onEventMain(name, args, ack);
            });
        } else {
            super.onEvent(name, args, ack);

            try {
                // Both event kinds carry one message object in args[0]; if it does not parse, the
                // event is dropped.
                if (name.equals("query message") || name.equals("message")) {
                    ChatMessage msg = parseMessage(args.getJSONObject(0));
                    if (msg == null) {
                        return;
                    }

                    // Query results and live messages both end up in handleIncoming.
                    if (name.equals("query message")) {
                        this.handleQueryMessage(msg);
                        return;
                    }

                    if (name.equals("message")) {
                        this.handleIncoming(msg);
                    }
                }

            } catch (Exception e) {
                // Parse and handler failures are logged and do not reach the socket layer.
                AppLog.error("MoTalkClient", e.getMessage(), e);
            }
        }
    }

    private void authenticate() {
        try {
            this.authenticating = true;
            AppLog.verbose("MoTalkClient", "Authenticate \'" + this.getUsername() + "\' with session token");
            JSONObject req = new JSONObject();
            req.put("token", this.sessionToken);
            // The once-listener is registered before the emit so that the reply cannot arrive
            // before anyone listens for it.
            this.socket.addAckListener("authenticated", (args1) -> {
                this.onAuthenticated(args1);
            });
            this.socket.emitJson("authenticate", req);
        } catch (JSONException e) {
            // Only a failure to build the request reports login failure here; a rejected token
            // shows up later as a disconnect.
            this.onLoginFailed((String)null);
        }

    }

    private void onAuthenticated(Object[] args) {
        AppLog.verbose("MoTalkClient", "\'" + this.getUsername() + "\' is authenticated");
        // Clearing the flag keeps a later disconnect from discarding a token the server accepted.
        this.authenticating = false;
        this.beginTalk();
    }

    private void beginTalk() {
        AppLog.verbose("MoTalkClient", "Begin talk for \'" + this.getUsername() + "\'...");
        // Subscribing before begin is sent means messages pushed right after the reply already
        // reach onEvent.
        this.socket.listenEvent("message");
        this.socket.listenEvent("query message");
        JSONObject args = new JSONObject();

        try {
            // For example, with active set the payload is {active:true, appId:…}; otherwise it
            // holds only appId.
            if (this.active) {
                args.put("active", true);
            }

            args.put("appId", App.getInstance().getPreferences().getAppId());
        } catch (Exception e) {
            // If the app id cannot be read, begin is never sent and the session stops before
            // login.
            return;
        }

        this.socket.emitWithAck("begin", args, (ack) -> {
            this.onBeginTalkReply(ack);
        });
    }

    /**
     * The reply is error-first. A null at index 0 means success; anything else is read as an error
     * string for onLoginFailed, which gets null if that read fails.
     */
    private void onBeginTalkReply(JSONArray ack) {
        if (ack.isNull(0)) {
            this.active = false;
            this.login();
        } else {
            String message = null;
            try {
                message = ack.getString(0);
            } catch (JSONException e) {
            } finally {
                this.onLoginFailed(message);
            }
        }

    }

    /**
     * Does nothing before a socket exists; markActive has no such guard.
     */
    public void fetchUnread() {
        if (this.socket != null) {
            this.socket.emitEvent("unread messages");
        }
    }

    public void markActive() {
        this.socket.emitEvent("active");
    }

    @Override
    protected void onLoggedOut() {
    }

    /**
     * Works in two phases. Without a token it only requests one, and onLoginTokenResult stores the
     * token and calls connect again, which then takes the second branch. The block list is rebuilt
     * before the base connect so that it carries the fresh token.
     */
    @Override
    public void connect() {
        if (!this.stopped2) {
            if (this.sessionToken == null) {
                MoTalkApi api = new MoTalkApi(this.getUrl());
                api.requestLogin(this.getMode(), this.getUsername(), this.getPassword(), (ctx, result) -> {
                    this.onLoginTokenResult(ctx, (MoTalkApi.LoginResult)result);
                });
            } else {
                this.cache = new TalkBlockList(this.newTokenRequest());
                super.connect();
            }

        }
    }

    private void onLoginTokenResult(Object ctx, MoTalkApi.LoginResult result) {
        if (result.error != null) {
            // Only messages from a LoginException reach the user; any other error is replaced with
            // a generic message. The token stays null in both cases.
            String errorMessage = result.error instanceof LoginException ? result.error.getMessage() : "發生錯誤，請稍後再試";
            AppLog.debug("MoTalkClient", "Get login session token failed: " + errorMessage);
            this.onError2(new LoginException(errorMessage));
        } else {
            this.sessionToken = result.token;
            this.connect();
        }
    }

    @Override
    protected String getUrl() {
        return getServerUrl();
    }

    /**
     * Runs after a successful begin. The store thread has to exist before pending events are
     * flushed and unread messages fetched, because the messages they bring in are posted to
     * storeHandler.
     */
    @Override
    protected void login() {
        AppLog.verbose("MoTalkClient", "Begin talk for \'" + this.getUsername() + "\'");
        // Block list sync runs asynchronously with no completion callback.
        this.cache.syncAsync((Runnable)null);
        this.storeThread = new HandlerThread("MoTalk Store Handler Thread");
        this.storeThread.start();
        this.storeHandler = new Handler(this.storeThread.getLooper());
        this.socket.flushPending();
        if (!this.unreadFetched) {
            this.fetchUnread();
        }

        super.login();
        // sendQueued is posted rather than called, so it runs only after super.login has returned.
        this.mainHandler.post(() -> {
            this.sendQueued();
        });
    }

    private void onEventMain(String name, JSONArray args, Ack callback) {
        this.onEvent(name, args, callback);
    }

    private void sendQueued() {
        AppLog.verbose("MoTalkClient", "Send " + this.pendingQueue.size() + " queued messages");

        // The loop stops as soon as the client is not logged in, which leaves the remaining items
        // for the next login. Each item goes through sendMessage, which queues it again if the
        // client is logged out.
        while(this.isLoggedIn() && !this.pendingQueue.isEmpty()) {
            MoTalkClient.QueuedMessage item = (MoTalkClient.QueuedMessage)this.pendingQueue.remove();
            this.sendQueuedItem(item);
        }

    }

    private void notifyReceived(ChatMessage msg) {
        this.getListener().onReceived(msg);
    }

    /**
     * Runs on the store thread. Every message, blocked or not, is acknowledged to the server, but
     * the listener is notified through the handler only when saveMessage returns true.
     */
    private void deliverMessage(ChatMessage msg) {
        boolean shouldNotify = false;
        // Messages from blocked users are not stored or notified
        if (!msg.fromSelf && this.cache.contains(msg.target)) {
            shouldNotify = false;
        } else {
            shouldNotify = this.store.saveMessage(msg);
        }

        this.markAcked(msg);
        if (shouldNotify) {
            this.handler.post(() -> {
                this.notifyReceived(msg);
            });
        }

    }

    public void handleQueryMessage(ChatMessage msg) {
        this.handleIncoming(msg);
    }

    /**
     * Storage and acknowledgement run on storeHandler, away from the calling thread.
     */
    public void handleIncoming(ChatMessage msg) {
        if (!msg.fromSelf) {
            AppLog.verbose("MoTalkClient", "Receive a message from " + msg.target + ": " + msg.message);
        }

        this.storeHandler.post(() -> {
            this.deliverMessage(msg);
        });
    }

    /**
     * When the talk has no unread ids, nothing is sent and finish never runs.
     */
    public void markRead(String talkId, Runnable finish) {
        String[] unreadIds = this.store.queryUnreadMessageIds(talkId);
        if (unreadIds.length != 0) {
            JSONArray idList = new JSONArray();

            try {
                for (String id : unreadIds) {
                    idList.put(id);
                }
            } catch (Exception e) {
                return;
            }

            this.socket.emitNow("mark as read", new Object[]{idList}, (args) -> {
                this.onMarkedRead(talkId, unreadIds, finish, args);
            });
        }
    }

    /**
     * The ack payload is not read: the store is updated with the talk id and the first unread id,
     * and then finish runs on the ack thread.
     */
    private void onMarkedRead(String talkId, String[] ids, Runnable finish, JSONArray args2) {
        this.store.markMessagesRead(talkId, ids[0]);
        if (finish != null) {
            finish.run();
        }

    }

    /**
     * The reply is error-first. Index 1 holds the server's copy of the message, which is saved,
     * acknowledged and reported on the main thread with a null error. A reply without index 1
     * fires no callback; a JSON failure reports "error" on the ack thread.
     */
    private void onSendReply(MoTalkClient.ResultCallback callback, JSONArray args) {
        try {
            if (args.length() >= 2 && !args.isNull(1)) {
                JSONObject msgJson = args.getJSONObject(1);
                ChatMessage msg = parseMessage(msgJson);
                this.handleAck(msg);
                if (callback != null) {
                    this.mainHandler.post(() -> {
                        callback.onResult((String)null, msg);
                    });
                }
            }

        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult("error", (ChatMessage)null);
            }
        }
    }

    /**
     * While logged out the message waits in pendingQueue, and its callback fires only after the
     * server replies to the later send.
     */
    public void sendMessage(String to, String message, MoTalkClient.ResultCallback callback) {
        if (!this.isLoggedIn()) {
            MoTalkClient.QueuedMessage item = new MoTalkClient.QueuedMessage();
            item.to = to;
            item.text = message;
            item.callback = callback;
            this.pendingQueue.add(item);
        } else {
            JSONObject msgJson = new JSONObject();

            try {
                msgJson.put("to", to);
                msgJson.put("message", message);
            } catch (Exception e) {
                return;
            }

            AppLog.verbose("MoTalkClient", "Send message to " + to + ": " + message);
            this.socket.emitWithAck("message", msgJson, (args) -> {
                this.onSendReply(callback, args);
            });
        }
    }

    private void sendQueuedItem(MoTalkClient.QueuedMessage item) {
        this.sendMessage(item.to, item.text, item.callback);
    }

    /**
     * Runs on the ack thread: the sent message's server copy is saved directly, not through the
     * store thread.
     */
    public void handleAck(ChatMessage msg) {
        AppLog.verbose("MoTalkClient", "Receive ack message");
        this.store.saveMessage(msg);
        this.markAcked(msg);
        this.getListener().onAcked(msg);
    }

    /**
     * A null "from" marks the user's own message, so the peer is read from "to"; otherwise it
     * comes from "from". "time" is in seconds, so time 5 becomes 5000 ms after the epoch. A
     * missing or null "read" means unread, and a missing required field returns null.
     */
    public static ChatMessage parseMessage(JSONObject jObj) {
        try {
            String msgId = jObj.getString("id");
            boolean fromSelf = jObj.isNull("from");
            String target = jObj.getString(fromSelf ? "to" : "from");
            String text = jObj.getString("msg");
            long time = jObj.getLong("time");
            boolean read = !jObj.isNull("read") && jObj.getBoolean("read");
            ChatMessage msg = new ChatMessage();
            msg.id = msgId;
            msg.fromSelf = fromSelf;
            msg.target = target;
            msg.message = text;
            msg.time = new Date(time * 1000L);
            msg.read = read;
            return msg;
        } catch (Exception e) {
            AppLog.error("MoTalkClient", e.getMessage(), e);
            return null;
        }
    }

    public void markAcked(ChatMessage msg) {
        JSONArray ids = new JSONArray();

        try {
            ids.put(msg.id);
        } catch (Exception e) {
            return;
        }

        // Own messages are reported as acked and others as received; no reply is awaited.
        this.socket.emitNow(msg.fromSelf ? "mark as acked" : "mark as received", new Object[]{ids}, null);
    }

    /**
     * Pending store work is dropped before the looper quits, and the fields are nulled so the next
     * login creates a fresh thread.
     */
    public void stopStoreThread() {
        if (this.storeHandler != null) {
            this.storeHandler.removeCallbacksAndMessages((Object)null);
            this.storeHandler = null;
        }

        if (this.storeThread != null) {
            this.storeThread.quit();
            this.storeThread = null;
        }

    }

    @Override
    public void onDisconnected(Exception e) {
        super.onDisconnected(e);
        this.stopStoreThread();
        // A disconnect before the authenticated reply is taken as a rejected token. The token is
        // cleared in memory and in preferences, and connect is posted so that it takes the
        // token-request branch.
        if (this.authenticating) {
            AppLog.info("MoTalkClient", "Session token is invalid, request a new one");
            this.sessionToken = null;
            App.getInstance().getPreferences().setMotalkSessionToken(3, this.getUsername(), (String)null);
            this.mainHandler.post(() -> {
                this.connect();
            });
        }

    }

    /**
     * The local delete happens first, whether or not the request is sent. With wait true the
     * caller blocks until the ack sets the event or waitOnce throws.
     */
    public void removeMessages(String talkId, boolean wait) {
        this.store.deleteTalk(talkId);
        JSONObject req = new JSONObject();

        try {
            req.put("with", talkId);
        } catch (Exception e) {
            return;
        }

        AutoResetEvent waitReply = new AutoResetEvent(false);
        AppLog.verbose("MoTalkClient", "Remove all messages with " + talkId);
        this.socket.emitWithAck("remove messages", req, (ack) -> {
            waitReply.set();
        });
        if (wait) {
            try {
                waitReply.waitOnce();
            } catch (Exception e) { // a WatchTimeoutException, thrown unchecked from Kotlin
                ;
            }
        }

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Each user gets their own message store and cached token, so the username has to be set
     * before connect.
     */
    @Override
    public void setUsername(String username) {
        super.setUsername(username);
        this.store = new MessageStore(App.getInstance().getApplicationContext(), 1, this.getUsername());
        this.sessionToken = App.getInstance().getPreferences().getMotalkSessionToken(3, username);
    }

    public static String getServerUrl() {
        return ServerList.getInstance().getTalkServer();
    }

    /**
     * Sends {size, u:[users]}. A non-null error at index 0 is only logged, and an empty ack fires
     * no callback. Index 1 carries imageUrls, a map from user to URL copied into a HashMap. JSON
     * failures report an error result. Inside the ack, the source passed to callback is the
     * anonymous AckCallback, not this client.
     */
    public void fetchUserPhotos(String[] users, int size, PairCallback callback) {
        try {
            JSONObject req = new JSONObject();
            req.put("size", size);
            JSONArray arr = new JSONArray();

            for (String user : users) {
                arr.put(user);
            }

            req.put("u", arr);
            this.socket.emitWithAck("user photo", req, new SocketClient.AckCallback() {
                @Override
                public void onAck(JSONArray args) {
                    try {
                        if (args.length() != 0) {
                            if (!args.isNull(0)) {
                                String error = args.getString(0);
                                AppLog.debug("MoTalkClient", error);
                            } else if (!args.isNull(1)) {
                                JSONObject json = args.getJSONObject(1).getJSONObject("imageUrls");
                                HashMap<String, String> urls = new HashMap();
                                Iterator<String> keys = json.keys();

                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    String url = json.getString(key);
                                    urls.put(key, url);
                                }

                                MoTalkClient.ImageResult result = ImageResult.ofUrls(urls);
                                callback.accept(this, result);
                            }

                        }
                    } catch (JSONException e) {
                        AppLog.debug("MoTalkClient", e.getMessage());
                        callback.accept(this, ImageResult.ofError(e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            AppLog.error("MoTalkClient", e.getMessage(), e);
            callback.accept(this, ImageResult.ofError(e.getMessage()));
        }
    }

    public interface ResultCallback {
        void onResult(String error, ChatMessage message);
    }

    public interface MoTalkListener extends ChatClientListener {
        void onReceived(ChatMessage message);

        void onAcked(ChatMessage message);
    }

    static class QueuedMessage {
        String to;
        String text;
        MoTalkClient.ResultCallback callback;
    }

    /**
     * Holds either the URL map or an error; ofError never stores a null error.
     */
    public static class ImageResult {
        @SerializedName("imageUrls")
        HashMap<String, String> urls;
        String error;

        public static ImageResult ofError(String error) {
            MoTalkClient.ImageResult result = new ImageResult();
            result.error = error == null ? "" : error;
            return result;
        }

        public static ImageResult ofUrls(HashMap urls) {
            MoTalkClient.ImageResult result = new ImageResult();
            result.urls = urls;
            return result;
        }

        public String getError() {
            return this.error;
        }

        public HashMap getUrls() {
            return this.urls;
        }
    }
}
