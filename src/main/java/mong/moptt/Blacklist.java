package mong.moptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import mong.moptt.service.MoPttService;

/**
 * The users the reader hides (posts and comments are marked as blocked). Kept on the device, one
 * id per line, and synced with the app's server (MoPttService.syncBlacklist), which returns the
 * merged list and its sync counter.
 */
public class Blacklist {
    private static final String PREFS = "blacklist";
    private static Blacklist current;

    private final SharedPreferences prefs;
    private final LinkedHashSet<String> users = new LinkedHashSet<>();
    private long syncTime;
    private boolean dirty;

    private Blacklist(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        setText(prefs.getString("users", ""));
        syncTime = prefs.getLong("syncCounter", 0);
        dirty = prefs.getBoolean("dirty", false);
    }

    public static synchronized Blacklist getCurrent() {
        if (current == null) {
            current = new Blacklist(App.getContext());
        }
        return current;
    }

    public static Blacklist getInstance() {
        return getCurrent();
    }

    /**
     * reload = true reads the stored list again instead of the one in memory.
     */
    public static synchronized Blacklist loadCurrent(boolean reload) {
        if (reload) {
            current = null;
        }
        return getCurrent();
    }

    private static String key(String user) {
        return user.trim().toLowerCase(Locale.ROOT);
    }

    private void setText(String text) {
        users.clear();
        for (String line : text.split("[\\s,]+")) {
            if (!line.trim().isEmpty()) {
                users.add(line.trim());
            }
        }
    }

    public synchronized boolean containsUser(String user) {
        if (user == null) {
            return false;
        }
        String k = key(user);
        for (String u : users) {
            if (key(u).equals(k)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String user) {
        return containsUser(user);
    }

    public synchronized void addUser(String user) {
        if (user != null && !user.trim().isEmpty() && !containsUser(user)) {
            users.add(user.trim());
            dirty = true;
            save();
        }
    }

    public void add(String user) {
        addUser(user);
    }

    public synchronized void removeUser(String user) {
        if (user == null) {
            return;
        }
        String k = key(user);
        ArrayList<String> found = new ArrayList<>();
        for (String u : users) {
            if (key(u).equals(k)) {
                found.add(u);
            }
        }
        if (users.removeAll(found)) {
            dirty = true;
            save();
        }
    }

    public void remove(String user) {
        removeUser(user);
    }

    /**
     * The name as shown for a blocked author.
     */
    public String withBlockedMark(String user) {
        return user + " (黑名單)";
    }

    public synchronized String toText() {
        return String.join("\n", users);
    }

    /**
     * Replaces the whole list with the ids in text (one a line); marks the list changed when it
     * differs.
     */
    public synchronized void replaceUsers(String text) {
        String before = toText();
        setText(text);
        if (!before.equals(toText())) {
            dirty = true;
        }
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized long getSyncTime() {
        return syncTime;
    }

    public synchronized void save() {
        prefs.edit().putString("users", toText()).putLong("syncCounter", syncTime).putBoolean("dirty", dirty).apply();
    }

    /**
     * Sends the list to the server on a worker thread and takes the server's merged list; the
     * callback runs on the main thread whatever the outcome (on failure the local list stays).
     */
    public void syncWithServer(Runnable callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                MoPttService.BlacklistSyncResult result = MoPttService.getInstance().syncBlacklist(this);
                if (result != null && result.getError() == null && result.getBlacklist() != null) {
                    synchronized (this) {
                        setText(result.getBlacklist());
                        syncTime = result.getSyncCounter();
                        dirty = false;
                        save();
                    }
                }
            } catch (Exception ignored) {
            }
            main.post(callback);
        }, "BlacklistSync").start();
    }
}
