/*
 * Records one-time events as true booleans in the private "oneshotstate" preferences file, under
 * keys prefixed with "hasShot_"; a key that was never marked reads false.
 */
package mong.moptt;

import android.content.Context;
import android.content.SharedPreferences;

public class OneShotStore {
    private SharedPreferences prefs;

    static OneShotStore instance;

    public OneShotStore(Context context) {
        prefs = context.getSharedPreferences("oneshotstate", Context.MODE_PRIVATE);
    }

    public static synchronized OneShotStore getInstance() {
        if (instance == null) {
            instance = new OneShotStore(App.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Uses the decimal text of msec as the key, so 1500 checks "hasShot_1500".
     */
    boolean hasShotAt(long msec) {
        return this.hasShot(String.valueOf(msec));
    }

    public boolean hasShot(String key) {
        return prefs.getBoolean("hasShot_"+key, false);
    }

    /**
     * Clears the whole file, not just the hasShot_ keys; apply writes in the background.
     */
    void clearShots() {
        prefs.edit().clear().apply();
    }

    public void markShot(String key) {
        prefs.edit().putBoolean("hasShot_"+key, true).apply();
    }
}
