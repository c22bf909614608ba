/*
 * Runs the MoTalk client for the logged-in user as a started and bound Android service. A login
 * session (name, mode, password) comes in the start intent from start2 or createSessionIntent, or
 * else from the one saved in the preferences. useSession hands it to the client and connects,
 * replacing the client when the account changes. The client's listener callbacks become broadcasts
 * limited to this app's package, which MoTalkReceiver subclasses decode. Each login and each
 * received message reposts the unread count as a sticky BadgeEvent on the shared bus, so a
 * subscriber that registers later still gets the latest count.
 */
package mong.moptt.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.service.PttUserCredential;
import mong.moptt.service.UserSession;

import org.greenrobot.eventbus.EventBus;
import mong.moptt.EventBusWrapper;

/**
 * Keeps the MoTalk client of the logged-in user running. Screens bind to it (LocalBinder) and hear
 * its events as broadcasts (MoTalkReceiver); the unread count goes out as a sticky BadgeEvent.
 */
public class MoTalkService extends Service implements MoTalkClient.MoTalkListener {
    /**
     * Actions of the service's broadcasts; the payload travels in the extras "text", "message" (a
     * ChatMessage) or "status".
     */
    static final String ACTION_MESSAGE = "com.mottx.motalk.action.on.message.received";
    static final String ACTION_SYSTEM_MESSAGE = "com.mottx.motalk.action.on.system.message.received";
    static final String ACTION_ERROR_EXIT = "com.mottx.motalk.action.on.error.exit";
    static final String ACTION_ERROR = "com.mottx.motalk.action.on.error";
    static final String ACTION_STATUS = "com.mottx.motalk.action.on.client.status.changed";

    /**
     * Not final: useSession closes it and puts a new client here when a different account logs in.
     */
    MoTalkClient client;
    final LocalBinder binder = new LocalBinder();

    public static class BadgeEvent {
        public final int count;

        public BadgeEvent(int count) {
            this.count = count;
        }
    }

    public class LocalBinder extends Binder {
        /** The conversation on screen; its messages raise no notification. */
        public String username;

        public MoTalkClient getClient() {
            return client;
        }

        public MoTalkService getService() {
            return MoTalkService.this;
        }

        /**
         * Relies on client, which onCreate sets before any bind can return this binder.
         */
        public void connect() {
            client.connect();
        }
    }

    /** Hears the service's broadcasts; override the events wanted. */
    public static class MoTalkReceiver extends BroadcastReceiver {
        public static MoTalkReceiver register(Context context, String[] actions, MoTalkReceiver receiver) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Not exported, so only broadcasts from inside the app reach the receiver; broadcast()
            // also sets the package on each intent.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            return receiver;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("text");
            // An action the filter was registered for but not listed here is ignored.
            switch (intent.getAction()) {
                case ACTION_MESSAGE: onMessage((ChatMessage) intent.getSerializableExtra("message")); break;
                case ACTION_SYSTEM_MESSAGE: onSystemMessage(text); break;
                case ACTION_ERROR_EXIT: onErrorExit(text); break;
                case ACTION_ERROR: onClientError(text); break;
                // A status intent without the extra reports 0.
                case ACTION_STATUS: onStatusChanged(intent.getIntExtra("status", 0)); break;
            }
        }

        public void onStatusChanged(int status) {
        }

        public void onClientError(String message) {
        }

        public void onErrorExit(String message) {
        }

        public void onMessage(ChatMessage message) {
        }

        public void onSystemMessage(String message) {
        }
    }

    /** The session of this account saved at login, or one holding only the name. */
    public static ChatClientBase.LoginSession createSession(String account) {
        ChatClientBase.LoginSession saved = App.getInstance().getPreferences().getMotalkSession();
        // The account name is matched without regard to case, so a session saved as "Abc" serves
        // "abc".
        if (saved != null && saved.username != null && saved.username.equalsIgnoreCase(account)) {
            return saved;
        }
        ChatClientBase.LoginSession session = new ChatClientBase.LoginSession();
        session.username = account;
        return session;
    }

    public static Intent createSessionIntent(Context context, ChatClientBase.LoginSession session) {
        return new Intent(context, MoTalkService.class).putExtra("session", session);
    }

    public static Intent createWakeUpIntent(Context context) {
        return new Intent(context, MoTalkService.class).setAction("wakeup");
    }

    /** Starts the client for a PTT login; its session is saved for later starts. */
    public static void start2(UserSession userSession) {
        ChatClientBase.LoginSession session = new ChatClientBase.LoginSession();
        session.username = userSession.getUsername();
        session.mode = userSession.getProviderId();
        // Only a PTT credential carries a password; for other providers the session has none, and
        // onStartCommand then falls back to the saved session instead of saving this one.
        if (userSession.getCredentials() instanceof PttUserCredential) {
            session.password = ((PttUserCredential) userSession.getCredentials()).getPassword();
        }
        Context context = App.getInstance().getApplicationContext();
        context.startService(createSessionIntent(context, session));
    }

    /** On logout: the service stops and the saved session is forgotten. */
    public static void stopMoTalk() {
        // Cleared before stopping, so a later onCreate or sticky restart finds no session and does
        // not log the old user back in.
        App.getInstance().getPreferences().setMotalkSession(null);
        Context context = App.getInstance().getApplicationContext();
        context.stopService(new Intent(context, MoTalkService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = new MoTalkClient(this);
        // onCreate runs before the first onStartCommand, so the saved session is used even for a
        // bind without a start.
        ChatClientBase.LoginSession saved = App.getInstance().getPreferences().getMotalkSession();
        if (saved != null) {
            useSession(saved);
        }
    }

    private void useSession(ChatClientBase.LoginSession session) {
        // A client already set to another account is closed along with its store thread and a
        // fresh client takes over.
        if (client.getUsername() != null && !client.getUsername().equalsIgnoreCase(session.username)) {
            client.close();
            client.stopStoreThread();
            client = new MoTalkClient(this);
        }
        // The name is set only on a fresh client; a client of the same account keeps its own.
        if (client.getUsername() == null) {
            client.setUsername(session.username);
        }
        // A name-only session, as from createSession without a saved match, leaves the client's
        // password and mode as they were.
        if (session.password != null) {
            client.setPassword(session.password);
            client.setMode(session.mode);
        }
        client.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after START_STICKY.
        ChatClientBase.LoginSession session = intent == null ? null : (ChatClientBase.LoginSession) intent.getSerializableExtra("session");
        // Only a session with a password is saved; anything else falls back to the saved one, e.g.
        // a wake-up intent with no extra.
        if (session != null && session.password != null) {
            App.getInstance().getPreferences().setMotalkSession(session);
        } else {
            session = App.getInstance().getPreferences().getMotalkSession();
        }
        if (session == null) {
            AppLog.info("MoTalkService", "No MoTalk session");
            // Not sticky, so the system does not restart a service that has no account to run.
            return START_NOT_STICKY;
        }
        useSession(session);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        client.close();
        client.stopStoreThread();
        super.onDestroy();
    }

    /** Posts the unread count of all conversations as a sticky BadgeEvent. */
    public void updateBadge() {
        // The store may still be null before the client has logged in; then no badge is posted.
        if (client.getStore() != null) {
            EventBusWrapper.getInstance().postSticky(new BadgeEvent(client.getStore().countUnread()));
        }
    }

    private void broadcast(Intent intent) {
        // Limiting the intent to this package keeps chat messages from reaching other apps.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private void broadcastStatus(int status) {
        broadcast(new Intent(ACTION_STATUS).putExtra("status", status));
    }

    @Override
    public void onConnecting() {
        broadcastStatus(3);
    }

    @Override
    public void onReconnecting() {
        broadcastStatus(4);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onStatus(String message, int color, boolean sticky) {
        broadcast(new Intent(ACTION_SYSTEM_MESSAGE).putExtra("text", message));
    }

    @Override
    public void onLoginFailed(String reason) {
        broadcast(new Intent(ACTION_ERROR_EXIT).putExtra("text", reason));
    }

    @Override
    public void onLogin() {
        broadcastStatus(2);
        updateBadge();
    }

    @Override
    public void onReconnectFailed() {
        broadcastStatus(0);
    }

    @Override
    public void onError(String message) {
        broadcast(new Intent(ACTION_ERROR).putExtra("text", message));
    }

    @Override
    public void onReceived(ChatMessage message) {
        // The message is broadcast first, then the badge is recounted, so it includes this message
        // if the client has stored it by then.
        broadcast(new Intent(ACTION_MESSAGE).putExtra("message", message));
        updateBadge();
    }

    @Override
    public void onAcked(ChatMessage message) {
    }
}
