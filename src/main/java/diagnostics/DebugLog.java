package diagnostics;

import android.util.Log;

/**
 * Debug messages of the service layer, written to the Android log.
 */
public class DebugLog {
    private static final DebugLog instance = new DebugLog();

    public static DebugLog getInstance() {
        return instance;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
