package mong.moptt

import B4.l_2
import F7.a_2
import app.ansi.t_2
import io.realm.kotlin.types.RealmInstant
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mong.moptt.model.CacheData

class RealmDataCache {
    private val realmConfiguration: B4.j_2 =
        B4.j_2.a_2(
            setOf(CacheData::class)
        )
            .q("cache.realm")
            .l(CURRENT_REALM_SCHEMA_VERSION.toLong())
            .o()
            .n()

    /**
     * The realm is opened on first use, not at construction.
     */
    private val lazyRealm = lazy { createRealm() }

    private val realm: B4.i_2
        get() = lazyRealm.value

    suspend fun deleteByKeyPrefix(
        objectClass: Class<*>?,
        url: String?
    ) {
        val prefixKey = CacheData.cacheKeyFor(objectClass, url!!).toString()
        realm.y {
            deleteByKeyPrefixInTx(prefixKey, this)
        }
    }

    fun deleteByKeyPrefixAsync(
        cls: Class<*>,
        keyPrefix: String?
    ): Job {
        // Runs in GlobalScope, so the job is not tied to any lifecycle and keeps running after
        // callers go away.
        return GlobalScope.launch {
            this@RealmDataCache.deleteByKeyPrefix(cls, keyPrefix)
        }
    }

    suspend fun getCacheData(
        clazz: Class<*>?,
        url: String?,
        allowExpired: Boolean
    ): CacheData? {
        a_2.a("getCacheData: %s", url)
        // url must be non-null, or this throws.
        val cacheKey = CacheData.cacheKeyFor(clazz, url!!).toString()
        val data = realm
            .c(CacheData::class, "key = $0", cacheKey)
            .first()
            .b()

        if (data == null) return null

        // allowExpired lets stale entries through. Otherwise an expired entry reads as a miss.
        return if (!allowExpired && data.isExpired()) null else data
    }

    fun getCacheDataBlocking(
        cls: Class<*>,
        key: String?,
        returnExpired: Boolean
    ): CacheData? {
        // Blocks the calling thread until the query finishes.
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
        // Keys are kept position-aligned with urls so results can be mapped back by index.
        val cacheKeys = ArrayList<String>(urls.size)
        for (i in urls.indices) {
            cacheKeys.add("")
        }
        for (i in urls.indices) {
            cacheKeys.set(i, CacheData.cacheKeyFor(clazz, urls[i]).toString())
        }

        val list = ArrayList<CacheData?>(cacheKeys.size)
        for (i in cacheKeys.indices) {
            list.add(null)
        }

        a_2.a("getCacheDataList: %d items", cacheKeys.size)
        val objs = realm.c(
            CacheData::class,
            "key IN $0", cacheKeys
        ).b()
        // indexOf finds the first match, so for a duplicated url only its first slot is filled.
        for (data in objs) {
            if (allowExpired || !data.isExpired()) {
                // Results come back unordered; place each at its requested key's position
                list.set(cacheKeys.indexOf(data.key), data)
            }
        }

        // Missing and filtered-out entries stay null at their slots. For example, 3 urls with 1
        // cached give one entry and two nulls.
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

    suspend fun deleteExpired() {
        realm.y {
            deleteExpiredInTx(this)
        }
    }

    suspend fun saveAll(dataList: MutableList<CacheData>) {
        realm.y {
            saveAllInTx(dataList, this)
        }
    }

    fun saveAllAsync(dataList: MutableList<CacheData>): Job {
        return GlobalScope.launch {
            this@RealmDataCache.saveAll(dataList)
        }
    }

    private fun createRealm(): B4.i_2 {
        return B4.i_2.g.d(realmConfiguration)
    }

    companion object {
        @JvmStatic
        var sharedInstance: RealmDataCache? = null

        private const val CURRENT_REALM_SCHEMA_VERSION = 2

        @JvmStatic
        @Synchronized
        fun getInstance(): RealmDataCache {
            // The first call creates the cache and purges expired entries, blocking the caller
            // until the purge is done.
            if (sharedInstance == null) {
                sharedInstance = RealmDataCache()
                runBlocking {
                    sharedInstance!!.deleteExpired()
                }
            }
            return sharedInstance!!
        }

        private fun deleteByKeyPrefixInTx(prefixKey: String, transaction: B4.g_2): Int {
            // Prefix match: every key beginning with prefixKey is removed.
            val objs = transaction.c(
                CacheData::class,
                "key BEGINSWITH $0", prefixKey
            )
                .b()
            val count = objs.size
            transaction.m(objs)

            return t_2.a(
                "RealmDataCache",
                "Deleted " + count + " cache data with key prefix " + prefixKey
            )
        }

        private fun deleteExpiredInTx(transaction: B4.g_2): Int {
            val objs = transaction.c(
                CacheData::class,
                "expiredAt <= $0", RealmInstant.b()
            ).b()
            val count = objs.size
            transaction.m(objs)

            return t_2.a(
                "RealmDataCache",
                "Delete " + count + " expired cache data"
            )
        }

        private fun saveAllInTx(
            dataList: MutableList<CacheData>,
            transaction: B4.g_2
        ) {
            for (data in dataList) {
                transaction.u(data, l_2.ALL)
            }
        }
    }
}
