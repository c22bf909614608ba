/*
 * Stores named on/off flags in a private preferences file, "tips_toggle_settings" when obtained
 * through getInstance. Reads and writes hold one static lock shared by every instance; unknown
 * keys read as the given default, and isEnabled treats them as enabled.
 */
package mong.moptt;

import android.content.Context;
import android.content.SharedPreferences;

public class ToggleSettings {
    Context context;
    SharedPreferences prefs;
    static ToggleSettings instance;
    static final Object lock = new Object();

    public ToggleSettings(Context context, String prefsName) {
        this.context = context;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static synchronized ToggleSettings getInstance() {
        if (instance == null) {
            instance = new ToggleSettings(App.getInstance().getApplicationContext(), "tips_toggle_settings");
        }
        return instance;
    }

    public boolean getFlag(String key, boolean defValue) {
        synchronized (lock) {
            if (prefs.contains(key)) {
                return prefs.getBoolean(key, defValue);
            }
        }
        return defValue;
    }

    public boolean isEnabled(String key) {
        return getFlag(key, true);
    }

    public void disable(String key) {
        setFlag(key, false);
    }

    public void enable(String key) {
        setFlag(key, true);
    }

    public void setFlag(String key, boolean flag) {
        synchronized (lock) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, flag);
            // commit writes synchronously before the lock is released, so a read under the lock
            // afterwards sees the new value.
            editor.commit();
        }
    }
}
