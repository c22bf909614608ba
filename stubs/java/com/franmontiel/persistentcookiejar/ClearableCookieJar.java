package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/** Stand-in for PersistentCookieJar's ClearableCookieJar (the library is not served). */
public interface ClearableCookieJar extends CookieJar {
    void clearSession();

    void clear();
}
