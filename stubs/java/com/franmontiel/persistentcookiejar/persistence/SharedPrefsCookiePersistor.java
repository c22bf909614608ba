package com.franmontiel.persistentcookiejar.persistence;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor: a cookie per preference key. */
public class SharedPrefsCookiePersistor {
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public List<Cookie> loadAll() {
        List<Cookie> list = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            HttpUrl url = HttpUrl.parse(key.substring(0, key.lastIndexOf('|')));
            Cookie cookie = url == null ? null : Cookie.parse(url, prefs.getString(key, ""));
            if (cookie != null) list.add(cookie);
        }
        return list;
    }

    public void save(Cookie cookie) {
        // Stores the cookie's header text, read back with Cookie.parse, whereas the library stores
        // an encoded, serialized cookie.
        prefs.edit().putString(SetCookieCache.key(cookie), cookie.toString()).apply();
    }

    public void remove(Cookie cookie) {
        prefs.edit().remove(SetCookieCache.key(cookie)).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
