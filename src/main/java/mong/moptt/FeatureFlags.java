package mong.moptt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local on/off flags kept on the device (for example one-time hints): a flag is enabled until it
 * is disabled.
 */
public class FeatureFlags {
    private static FeatureFlags instance;
    private final SharedPreferences prefs;

    private FeatureFlags(Context context) {
        prefs = context.getSharedPreferences("feature_flags", Context.MODE_PRIVATE);
    }

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags(App.getContext());
        }
        return instance;
    }

    public boolean isEnabled(String name) {
        return prefs.getBoolean(name, true);
    }

    public void enable(String name) {
        prefs.edit().putBoolean(name, true).apply();
    }

    public void disable(String name) {
        prefs.edit().putBoolean(name, false).apply();
    }
}
