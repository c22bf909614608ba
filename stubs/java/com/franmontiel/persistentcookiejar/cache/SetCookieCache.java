package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/** Stand-in for PersistentCookieJar's SetCookieCache: one cookie per name, domain and path. */
public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /**
     * Unlike the library, which also tells cookies apart by their host-only flag, this key ignores
     * that flag.
     */
    public static String key(Cookie c) {
        return (c.secure() ? "https" : "http") + "://" + c.domain() + c.path() + "|" + c.name();
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie c : newCookies) cookies.put(key(c), c);
    }

    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
