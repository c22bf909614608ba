/*
 * Singleton in-memory map backed by a private SharedPreferences file: reads fall through to
 * storage and are then cached, while writes and clears go to both.
 */
package mong.moptt.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import mong.moptt.App;

public class PrefsCache extends HashMap {
    private static final long serialVersionUID = 1L;

    private static PrefsCache instance;

    private SharedPreferences mPreference;

    private PrefsCache() {
        mPreference = App.getContext().getSharedPreferences("data_cache", Context.MODE_PRIVATE);
    }

    public static PrefsCache getInstance() {
        if (instance == null) {
            instance = new PrefsCache();
        }

        return instance;
    }

    public String getString(String key) {
        String value = (String) get(key);
        // A key missing from both the map and storage returns null and caches nothing, so later
        // reads check storage again.
        if (value == null) {
            value = mPreference.getString(key, null);
            if (value != null) {
                put(key, value);
                return value;
            } else {
                return null;
            }
        }

        return value;
    }

    @Override
    public void clear() {
        super.clear();
        // commit writes synchronously, blocking the calling thread until the file is saved.
        mPreference.edit().clear().commit();
    }

    public String putString2(String key, String value) {
        String oldValue = (String) super.put(key, value);
        mPreference.edit().putString(key, value).commit();
        return oldValue;
    }
}
