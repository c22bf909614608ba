/*
 * Opens a per-user Realm database holding Bookmarks and Bookmark objects. It exposes the database
 * for reads and for suspending write transactions. It releases the database on close, or, failing
 * that, on finalization by posting a quiet close to the main thread. The factory must be called on
 * the main thread.
 */
package mong.moptt.service

import io.realm.kotlin.MutableRealm
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import android.os.Handler
import android.os.Looper

class RealmUserDataStore private constructor(private val config: RealmConfiguration) {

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
            // Any other thread throws, including a background thread that has its own Looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw Exception("RealmUserDataStore should be opened in main thread")
            }
            val schema = setOf(
                Bookmarks::class,
                Bookmark::class
            )
            val config = RealmConfiguration.Builder(schema)
                .name("data-$username.realm")
                .schemaVersion(2)
                .deleteRealmIfMigrationNeeded()
                .build()
            return RealmUserDataStore(config)
        }
    }

    private var closed: Boolean = false

    /**
     * Opened eagerly while the object is built, using the constructor's config.
     */
    val realm: Realm = openRealm()

    private fun openRealm(): Realm = Realm.open(config)

    fun close() {
        try {
            realm.close()
            // Set only after close succeeds, so finalize still tries again if close threw.
            closed = true
            Realm.deleteRealm(config)
        } catch (ignore: Exception) {
        }
    }

    suspend fun runInTransaction(function: (MutableRealm) -> Unit) = realm.write(function)

    @Suppress("unused")
    protected fun finalize() {
        if (!closed) {
            val mainThreadExecutor = Handler(Looper.getMainLooper())
            mainThreadExecutor.post { closeQuietly(this) }
        }
    }

    fun <T> withRealm(block: (Realm) -> T): T {
        return block(realm)
    }
}
