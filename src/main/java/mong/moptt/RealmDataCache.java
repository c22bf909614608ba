package mong.moptt;

import app.ansi.Log2;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.annotations.RealmModule;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import model.CacheData;
import database.RealmTransactor;
import database.RealmRunner;

/**
 * Persistent data cache with Realm
 */
public class RealmDataCache {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    static RealmDataCache instance;

    RealmConfiguration configuration;

    RealmDataCache() {
        configuration = new RealmConfiguration.Builder()
                .g("cache.realm")
                .h(1L)
                .d()
                .f(new RealmDataCacheModule())
                .b();
    }

    /**
     * Get the singleton instance
     *
     * @return the instance
     */
    public static synchronized RealmDataCache getInstance() {
        // The check and the creation both run under the class lock, so only one instance is ever
        // built and the expired-data cleanup runs once.
        if (instance == null) {
            instance = new RealmDataCache();

            // Delete expired data on start
            instance.clearExpiredOnStart();
        }
        return instance;
    }

    /**
     * Open Realm
     *
     * @return Realm instance
     */
    private Realm getRealm() {
        return Realm.G0(configuration);
    }

    /**
     * Delete cache data by key prefix
     *
     * @param keyPrefix Primary key prefix
     * @param realm     Realm instance
     */
    private static void deleteByKeyPrefix(String keyPrefix, Realm realm) {
        // Find by key prefix
        RealmResults<CacheData> cacheData = realm.Q0(CacheData.class)
                .c("key", keyPrefix)
                .k();

        // The size is read before the next call so the log reports how many entries matched.
        int count = cacheData.size();

        cacheData.d();   // Delete all matches

        Log2.log("RealmDataCache", "Deleted " + count + " cache data with key prefix " + keyPrefix);
    }

    /**
     * Find by key
     *
     * @param key          Data key
     * @param acceptExpire If true, accepts expired data.
     * @param realm        Realm instance
     * @return Cache data
     */
    private static CacheData findByKey(String key, boolean acceptExpire, Realm realm) {
        // Find by key
        CacheData cacheData = realm.Q0(CacheData.class)
                .i("key", key)
                .l();

        if (cacheData == null) {
            return null;
        }

        // Without acceptExpire, an expired entry counts as a miss, the same as a missing key.
        if (!acceptExpire) {
            if (cacheData.isExpired()) {
                return null;
            }
        }

        return realm.y(cacheData);
    }

    /**
     * Find by keys
     *
     * @param keys         Data keys
     * @param acceptExpire If true, accepts expired data.
     * @param output       Array to fill, in the order of the keys
     * @param realm        Realm instance
     * @return Cache data
     */
    private static CacheData[] findByKeys(String[] keys, boolean acceptExpire, CacheData[] output, Realm realm) {
        // Find by key
        List<CacheData> notCopied = realm.Q0(CacheData.class)
                .o("key", keys)
                .k();

        List<CacheData> cacheData = realm.D(notCopied);

        // Rows may come back in any order, so each one is placed by looking up its key's position
        // in the request.
        List<String> keysList = Arrays.asList(keys);

        for (CacheData data : cacheData) {
            if (!acceptExpire) {
                if (data.isExpired()) {
                    continue;
                }
            }

            // indexOf gives the first match, so if the same key is requested twice, only the first
            // slot is filled and the later one stays null.
            int i = keysList.indexOf(data.getKey());

            // Slots for missing or skipped expired keys are left null.
            output[i] = data;
        }

        return output;
    }

    /**
     * Delete expired
     *
     * @param realm Realm
     */
    private static void deleteExpired(Realm realm) {
        // Find by expiredAt
        RealmResults<CacheData> cacheData = realm.Q0(CacheData.class)
                .t("expiredAt", new Date())
                .k();

        int count = cacheData.size();

        cacheData.d();   // Delete all matches

        Log2.log("RealmDataCache", "Delete " + count + " expired cache data");
    }

    /**
     * Save cache data
     *
     * @param data  Cache data
     * @param realm Realm
     */
    private static void saveAll(List<CacheData> data, Realm realm) {
        realm.Y(data);
    }

    //region T0: Public API
    // !--------------------------------------------------------------------------------------------

    /**
     * Delete cache data by key prefix
     *
     * @param type                 The data type
     * @param cacheKeyTruncateLeft 要刪除的 key 前綴
     * @param <T>                  The data type
     */
    public <T> void remove(Class<T> type, String cacheKeyTruncateLeft) {
        // The prefix goes through createKey with the same type, so only entries of that type are
        // removed.
        String prefix = CacheData.createKey(type, cacheKeyTruncateLeft).toString();

        RealmTransactor.transact(getRealm(), (Realm realm) -> {
            deleteByKeyPrefix(prefix, realm);
        }, null);
    }

    /**
     * Fetch data from cache
     *
     * @param type         The data type
     * @param cacheKey     Data key
     * @param acceptExpire If true, accepts expired data.
     * @param <T>          The data type
     * @return Cache data, or null if missed
     */
    public <T> CacheData get(Class<T> type, String cacheKey, boolean acceptExpire) {
        String key = CacheData.createKey(type, cacheKey).toString();

        // The read runs without a transaction, while removals and saves go through
        // RealmTransactor.
        return RealmRunner.Companion.run(getRealm(), (Realm realm) -> {
            return findByKey(key, acceptExpire, realm);
        });
    }

    /**
     * Fetch data from cache
     *
     * @param type         The data type
     * @param cacheKey     Data keys
     * @param acceptExpire If true, accepts expired data.
     * @param <T>          The data type
     * @return Cache data list with missing keys as null
     */
    public <T> CacheData[] getAll(Class<T> type, String[] cacheKey, boolean acceptExpire) {
        // An empty key array gives an empty result array.
        int size = cacheKey.length;

        String[] keys = new String[size];

        for (int i = 0; i < cacheKey.length; i++) {
            keys[i] = CacheData.createKey(type, cacheKey[i]).toString();
        }

        // The array is allocated here and filled inside the Realm callback.
        CacheData[] output = new CacheData[size];

        return RealmRunner.Companion.run(getRealm(), (Realm realm) -> {
            return findByKeys(keys, acceptExpire, output, realm);
        });
    }

    //endregion
    // !--------------------------------------------------------------------------------------------

    //region T1: Public API
    // !--------------------------------------------------------------------------------------------

    public void clearExpiredOnStart() {
        // Also called from getInstance while the class lock is held, so the first caller waits for
        // this deletion.
        RealmTransactor.transact(getRealm(), (Realm realm) -> {
            deleteExpired(realm);
        }, null);
    }

    /**
     * Store data to cache
     *
     * @param value Data to store
     */
    public void save(List<CacheData> value) {
        RealmTransactor.transact(getRealm(), (Realm realm) -> {
            saveAll(value, realm);
        }, null);
    }

    //endregion
    // !--------------------------------------------------------------------------------------------

    @RealmModule(classes = {
            CacheData.class,
    })
    public static class RealmDataCacheModule {
    }
}
