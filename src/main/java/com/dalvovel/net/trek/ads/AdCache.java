/*
 * Keeps process-wide LRU caches in static fields: a String-keyed ad cache that the impression
 * helper uses to remember recorded ads, and an ad-list cache that clear() empties.
 */
package com.dalvovel.net.trek.ads;

import com.dalvovel.net.trek.ads.cache.Cache;
import com.dalvovel.net.trek.ads.cache.LruCache;
import com.dalvovel.net.trek.model.TKAdNative;

import java.util.concurrent.CopyOnWriteArrayList;

public class AdCache {
    private static Cache<String, TKAdNative> impCache = new LruCache<>();

    /**
     * Rebuilds the cache if the field is null.
     */
    public static Cache<String, TKAdNative> getImpCache() {
        if (impCache == null) {
            impCache = new LruCache<>();
        }
        return impCache;
    }

    private static final Cache<String, CopyOnWriteArrayList<TKAdNative>> adListCache = new LruCache<>();

    public void checkCacheState() {

    }

    public void clear() {
        if (adListCache != null) adListCache.clear();
    }
}
