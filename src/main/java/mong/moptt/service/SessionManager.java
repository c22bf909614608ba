/*
 * Singleton that tracks the current login client and user session, with string helpers for account
 * names and emails. onClientChanged records a new client, creates a user session for server types
 * 1 and 2, and posts onSessionReady to the main looper. onSessionReady starts chat for login type
 * 1, refreshes polls when the session supports them, registers for push, and restores the
 * tracker's user info from the saved email. logout undoes these steps, and markActive and
 * isRecentlyActive keep a ten-minute activity window.
 */
package mong.moptt.service;

import android.os.Handler;
import android.os.SystemClock;

import com.dalvovel.net.dto.TrekJsonObject;
import com.dalvovel.net.dto.User;
import com.dalvovel.net.utils.UserInfoUtils;
import com.google.firebase.auth.FirebaseAuth;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.PushRegistrationAction;
import mong.moptt.PushRegistrationWorker;
import mong.moptt.SettingsExtKt;
import mong.moptt.chat.MoTalkService;
import mong.moptt.ptt.LoginSession;
import mong.moptt.ptt.PttClientManager;
import support.SessionCallback;

public class SessionManager {

    private static SessionManager instance;
    private LoginSession pttClient;
    private UserSession userSession;
    private Handler handler;
    /**
     * Elapsed-realtime milliseconds of the last markActive call, where zero means never active;
     * volatile so that other threads see the latest value.
     */
    private volatile long lastActiveTime = 0;

    public SessionManager() {
        // Bound to the main looper, so onSessionReady runs on the UI thread whichever thread
        // changes the client.
        this.handler = new Handler(App.getInstance().getApplicationContext().getMainLooper());
    }

    public static SessionManager getInstance() {

        if (instance == null)
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }

        return instance;
    }

    public static void logEvent(String event) {
    }

    public static int normalizeBoardType(int boardType) {
        if (boardType == 1) return 1;
        if (boardType == 2) return 2;
        return boardType;
    }

    public static String formatValue(int boardType, String value) {
        if (boardType == 1) return value + "";
        if (boardType == 2) return value + "";
        // Type 10 values become facebook.com addresses.
        if (boardType == 10) return FacebookSession.toFacebookEmail(value);
        return value;
    }

    public static String truncateName(String str) {

        final String nickname = str.replaceAll("", "");
        // Names of 13 or more characters are cut to their first 12, so a 15-character name gives
        // 12 characters, and names of 12 or fewer pass unchanged.
        return nickname.length() >= 13 ? nickname.substring(0, 12) : nickname;
    }

    public static String normalizeEmail(String email) {
        // Lower-cases the address, and null input throws.
        email = email.toLowerCase();
        if (email.contains("@") == false)
            email += "";

        return email;
    }

    public static void normalizeEmails(String[] emails) {
        for (int i = 0; i < emails.length; i++) {
            // Rewrites the array in place.
            emails[i] = normalizeEmail(emails[i]);
        }
    }

    private void setPttClient(LoginSession client) {
        pttClient = client;
        AppLog.info("UserSessionManager", "Ptt client session is changed to " + (pttClient != null ? pttClient.toString() : "(null)"));
    }

    public void loadUserInfo() {
        checkSession((b, s) -> {
        });
    }

    public void checkSession(SessionCallback callback) {
        callback.invoke(false, null);
    }

    public void logout() {
        // Push unregistration is queued first, before the client and session are dropped.
        PushRegistrationWorker.enqueueWork(App.getInstance(), PushRegistrationAction.Unregister, null);

        setPttClient(null);
        if (userSession != null) {
            userSession.logout();
            setUserSession(null);
        }

        MoTalkService.stopMoTalk();

        FacebookSession.getInstance().stopTracking();

        App.getInstance().getPreferences().setLoggedIn(false);

        UserInfoUtils.INSTANCE.clearUserInfo(App.getContext());
        SettingsExtKt.setLastUserChecking(App.getInstance().getPreferences(), null);
        SettingsExtKt.setUserEmail(App.getInstance().getPreferences(), null);

        FirebaseAuth.getInstance().signOut();
    }

    public boolean isSessionOfType(CacheType cacheType) {
        if (userSession == null) return false;
        return userSession.supportsFeature(cacheType);
    }

    public MoPttApi getApi() {

        if (getUserSession() == null)
            return null;

        return getUserSession().getApi();
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public boolean isRecentlyActive() {
        // Read once so that both tests below use the same value of the volatile field.
        long lastActiveTime = this.lastActiveTime;
        // Active means marked within the last ten minutes (600000 ms); for example, marked at 1000
        // s and checked at 1500 s gives 500 s, so the result is true.
        boolean recentlyActive = lastActiveTime != 0 && SystemClock.elapsedRealtime() - lastActiveTime < 10 * 60 * 1000;
        return recentlyActive;
    }

    void onSessionReady() {
        if (userSession != null) {
            if (userSession instanceof PttUserSession) {
                PttUserSession pttUserSession = (PttUserSession) userSession;
                // The chat service starts only for sessions with login type 1.
                if (pttUserSession.getLoginType() == 1) {
                    MoTalkService.start2(userSession);
                }
            }

            if (userSession.supportsFeature(CacheType.Poll)) {
                PollManager.getInstance().refreshPolls();
            }
        }

        PushRegistrationWorker.enqueueWork(App.getInstance(), PushRegistrationAction.Register, null);
        // These steps run even when no user session exists.
        PttClientManager.getDefault().getClient().launchCheckUserEmail();

        String email = SettingsExtKt.getUserEmail(App.getInstance().getPreferences());
        if (email != null) {
            // Only the email is filled into the tracker's user record.
            User userInfo = new User("", email, "", "", "", new TrekJsonObject(), "");
            UserInfoUtils.INSTANCE.setUserInfo(userInfo);
        }
    }

    public void markActive() {
        this.lastActiveTime = SystemClock.elapsedRealtime();
    }

    void setUserSession(UserSession userSession) {
        this.userSession = userSession;

        AppLog.info("UserSessionManager", "User session is changed to " + (userSession != null ? userSession.toString() : "(null)"));
    }

    public void onClientChanged(LoginSession client, boolean sessionChanged) {
        setPttClient(client);

        // Other server types keep the previous user session, because it is neither replaced nor
        // cleared here.
        if (client.getServer() == 1 || client.getServer() == 2) {
            setUserSession(new PttUserSession(client.getServer(), client.getUsername(), client.getPassword()));
        }

        // Posted instead of called, so the readiness steps run on the main thread after this
        // method returns.
        handler.post(this::onSessionReady);
    }

}
