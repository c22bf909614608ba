/*
 * Lazily created singleton that holds a Facebook access-token tracker, plus a helper that turns a
 * username into a facebook.com address.
 */
package mong.moptt.service;

import com.facebook.AccessTokenTracker;

import app.ansi.AppLog;

public class FacebookSession {

    private AccessTokenTracker session;

    private static FacebookSession instance;

    private FacebookSession() {
    }

    public static String toFacebookEmail(String username) {
        return username + "@facebook.com";
    }

    public static FacebookSession getInstance() {
        // Checked again inside the lock, so two racing callers create only one instance.
        if (instance == null)
            synchronized (FacebookSession.class) {
                if (instance == null) {
                    instance = new FacebookSession();
                }
            }

        return instance;
    }


    public void stopTracking() {
        // Does nothing when no tracker is held, and clearing the field makes repeat calls return
        // at once.
        if (session == null) return;
        AppLog.info("FacebookSessionManager", "Stop tracking facebook token");
        session.stopTracking();
        session = null;
    }
}
