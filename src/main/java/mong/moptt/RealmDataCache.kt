/*
 * Keeps a local Realm database file of CacheData objects and looks them up by a string key built
 * from a class and a URL. Reads, saves and deletes are suspend functions. The Blocking variants
 * wrap them in runBlocking, and the Async variants launch them in GlobalScope. Writes run inside
 * realm.write, which hands a MutableRealm to the private companion helpers. The database opens
 * lazily on first use, and getInstance clears expired entries the first time it builds the shared
 * instance.
 */
package mong.moptt

import app.ansi.AppLog
import io.realm.kotlin.MutableRealm
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.UpdatePolicy
import timber.log.Timber
import io.realm.kotlin.types.RealmInstant
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mong.moptt.model.CacheData

class RealmDataCache {
    /**
     * A stored schema that differs from this version is not migrated; the whole cache file is
     * deleted and recreated empty.
     */
    private val realmConfiguration: RealmConfiguration =
        RealmConfiguration.Builder(
            setOf(CacheData::class)
        )
            .name("cache.realm")
            .schemaVersion(CURRENT_REALM_SCHEMA_VERSION.toLong())
            .deleteRealmIfMigrationNeeded()
            .build()

    /**
     * Opening is deferred until realm is first read, and the same Realm is reused after that.
     */
    private val lazyRealm = lazy { createRealm() }

    private val realm: Realm
        get() = lazyRealm.value

    suspend fun deleteByKeyPrefix(
        objectClass: Class<*>?,
        url: String?
    ) {
        // A null url throws before any transaction opens; every key starting with this string is
        // removed.
        val prefixKey = CacheData.cacheKeyFor(objectClass, url!!).toString()
        realm.write {
            deleteByKeyPrefixInTx(prefixKey, this)
        }
    }

    fun deleteByKeyPrefixAsync(
        cls: Class<*>,
        keyPrefix: String?
    ): Job {
        // The launched job is not tied to any caller's scope, so it keeps running unless the
        // returned Job is cancelled.
        return GlobalScope.launch {
            this@RealmDataCache.deleteByKeyPrefix(cls, keyPrefix)
        }
    }

    /** Deletes as deleteByKeyPrefix, done when it returns. */
    fun deleteByKeyPrefixBlocking(
        cls: Class<*>,
        keyPrefix: String?
    ) {
        runBlocking {
            deleteByKeyPrefix(cls, keyPrefix)
        }
    }

    suspend fun getCacheData(
        clazz: Class<*>?,
        url: String?,
        allowExpired: Boolean
    ): CacheData? {
        Timber.d("getCacheData: %s", url)
        val cacheKey = CacheData.cacheKeyFor(clazz, url!!).toString()
        // Takes at most one matching object; a missing key yields null.
        val data = realm
            .query(CacheData::class, "key = $0", cacheKey)
            .first()
            .find()

        if (data == null) return null

        // Expired data is returned only when the caller allows it.
        return if (!allowExpired && data.isExpired()) null else data
    }

    fun getCacheDataBlocking(
        cls: Class<*>,
        key: String?,
        returnExpired: Boolean
    ): CacheData? {
        return runBlocking {
            getCacheData(
                cls,
                key,
                returnExpired
            )
        }
    }

    suspend fun getCacheDataList(
        clazz: Class<*>?,
        urls: Array<String>,
        allowExpired: Boolean
    ): Array<CacheData?> {
        // Index i of cacheKeys matches index i of urls, so results can be mapped back to request
        // positions.
        val cacheKeys = ArrayList<String>(urls.size)
        for (i in urls.indices) {
            cacheKeys.add("")
        }
        for (i in urls.indices) {
            cacheKeys.set(i, CacheData.cacheKeyFor(clazz, urls[i]).toString())
        }

        // Pre-filled with null so any URL with no fresh match stays null in the result.
        val list = ArrayList<CacheData?>(cacheKeys.size)
        for (i in cacheKeys.indices) {
            list.add(null)
        }

        Timber.d("getCacheDataList: %d items", cacheKeys.size)
        val objs = realm.query(
            CacheData::class,
            "key IN $0", cacheKeys
        ).find()
        // indexOf finds the first position, so if a URL appears twice, only its first slot is
        // filled.
        for (data in objs) {
            if (allowExpired || !data.isExpired()) {
                // Results come back unordered; place each at its requested key's position
                list.set(cacheKeys.indexOf(data.key), data)
            }
        }

        return list.toTypedArray<CacheData?>()
    }

    fun getCacheDataListBlocking(
        cls: Class<*>,
        key: Array<String>,
        returnExpired: Boolean
    ): Array<CacheData?> {
        return runBlocking {
            getCacheDataList(
                cls,
                key,
                returnExpired
            )
        }
    }

    /**
     * Removes every entry whose expiredAt is at or before the current instant.
     */
    suspend fun deleteExpired() {
        realm.write {
            deleteExpiredInTx(this)
        }
    }

    suspend fun saveAll(dataList: MutableList<CacheData>) {
        realm.write {
            saveAllInTx(dataList, this)
        }
    }

    /**
     * Fire-and-forget save; the list is read later on another coroutine, so the caller should not
     * change it meanwhile.
     */
    fun saveAllAsync(dataList: MutableList<CacheData>): Job {
        return GlobalScope.launch {
            this@RealmDataCache.saveAll(dataList)
        }
    }

    private fun createRealm(): Realm {
        return Realm.open(realmConfiguration)
    }

    companion object {
        /**
         * The property is public and settable, so code outside getInstance can replace or clear
         * the shared instance.
         */
        @JvmStatic
        var sharedInstance: RealmDataCache? = null

        /**
         * Raising this number wipes existing cache files on the next open.
         */
        private const val CURRENT_REALM_SCHEMA_VERSION = 2

        @JvmStatic
        @Synchronized
        fun getInstance(): RealmDataCache {
            // Synchronized so concurrent first calls create only one instance.
            if (sharedInstance == null) {
                sharedInstance = RealmDataCache()
                // Blocks the caller until the Realm has opened and expired rows are purged.
                runBlocking {
                    sharedInstance!!.deleteExpired()
                }
            }
            return sharedInstance!!
        }

        private fun deleteByKeyPrefixInTx(prefixKey: String, transaction: MutableRealm): Int {
            val objs = transaction.query(
                CacheData::class,
                "key BEGINSWITH $0", prefixKey
            )
                .find()
            val count = objs.size
            // Size is read before deleting, because the results are no longer valid afterwards.
            transaction.delete(objs)

            return AppLog.debug(
                "RealmDataCache",
                "Deleted " + count + " cache data with key prefix " + prefixKey
            )
        }

        private fun deleteExpiredInTx(transaction: MutableRealm): Int {
            val objs = transaction.query(
                CacheData::class,
                "expiredAt <= $0", RealmInstant.now()
            ).find()
            val count = objs.size
            transaction.delete(objs)

            return AppLog.debug(
                "RealmDataCache",
                "Delete " + count + " expired cache data"
            )
        }

        private fun saveAllInTx(
            dataList: MutableList<CacheData>,
            transaction: MutableRealm
        ) {
            for (data in dataList) {
                // UpdatePolicy.ALL lets an object with an existing primary key be updated instead
                // of rejected.
                transaction.copyToRealm(data, UpdatePolicy.ALL)
            }
        }
    }
}
