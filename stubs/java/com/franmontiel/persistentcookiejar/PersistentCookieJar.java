/*
 * Expired cookies are removed from the cache and the persistor only when a request loads cookies;
 * clearSession drops session-only cookies by refilling the cache from the persistor, while clear
 * empties both.
 */
package com.franmontiel.persistentcookiejar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stand-in for PersistentCookieJar (the library is not served): cookies live in the cache, and the
 * persistent ones are also written through the persistor, which loads them back on creation.
 */
public class PersistentCookieJar implements ClearableCookieJar {
    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) persistor.save(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> valid = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                it.remove();
                persistor.remove(cookie);
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        return valid;
    }

    @Override
    public synchronized void clearSession() {
        cache.clear();
        cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
