/*
 * Owns one Realm database per username, holding Bookmarks and Bookmark objects. open checks that
 * it runs on the main thread and builds the configuration, and the constructor then opens the
 * realm at once. Callers read through withRealm or realm and write with runInTransaction. close
 * shuts the realm and deletes its file, and finalize posts a quiet close to the main thread if
 * close never completed.
 */
package mong.moptt.service

import io.realm.kotlin.MutableRealm
import io.realm.kotlin.Realm as i_2
import io.realm.kotlin.RealmConfiguration as j_2
import android.os.Handler
import android.os.Looper

class RealmUserDataStore private constructor(private val config: j_2) {

    companion object Factory {
        private fun closeQuietly(store: RealmUserDataStore) {
            try {
                store.realm.close()
            } catch (ignore: Exception) {
            }
        }

        /**
         * 開啟 data-$username.realm 並且建立 RealmUserDataStore
         * 這個 method 不能在非 Main Thread 的執行緒中呼叫
         */
        fun open(username: String): RealmUserDataStore {
            // The check compares loopers, so a call from any background thread throws before any
            // file is touched.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw Exception("RealmUserDataStore should be opened in main thread")
            }
            val schema = setOf(
                Bookmarks::class,
                Bookmark::class
            )
            val config = j_2.Builder(schema)
                .name("data-$username.realm")
                .schemaVersion(2)
                .deleteRealmIfMigrationNeeded()
                .build()
            return RealmUserDataStore(config)
        }
    }

    private var closed: Boolean = false

    /**
     * Opened eagerly during construction, using the config from the primary constructor, which is
     * already assigned at this point.
     */
    val realm: i_2 = openRealm()

    private fun openRealm(): i_2 = i_2.open(config)

    fun close() {
        try {
            realm.close()
            closed = true
            // The file is deleted only after the realm is closed. Because exceptions are
            // swallowed, closed stays false if realm.close throws.
            i_2.deleteRealm(config)
        } catch (ignore: Exception) {
        }
    }

    suspend fun runInTransaction(function: (MutableRealm) -> Unit) = realm.write(function)

    @Suppress("unused")
    protected fun finalize() {
        if (!closed) {
            // finalize runs on the finalizer thread, so the close is posted to the main looper
            // instead of running here.
            val mainThreadExecutor = Handler(Looper.getMainLooper())
            mainThreadExecutor.post { closeQuietly(this) }
        }
    }

    fun <T> withRealm(block: (i_2) -> T): T {
        return block(realm)
    }
}
