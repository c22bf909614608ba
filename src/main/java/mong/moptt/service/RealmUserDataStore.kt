package mong.moptt.service

import B4.i_2
import B4.j_2
import android.os.Handler
import android.os.Looper
import support.r_2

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
            // Opening from any other thread throws, so the first access to UserSession.store must
            // also happen on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw Exception("RealmUserDataStore should be opened in main thread")
            }
            val schema = setOf(
                Bookmarks::class,
                Bookmark::class
            )
            val config = j_2.a_2(schema)
                .q("data-$username.realm")
                .l(2)
                .o()
                .n()
            return RealmUserDataStore(config)
        }
    }

    private var closed: Boolean = false

    /**
     * Opened while the store is being constructed; config is a constructor property, so it is
     * already set here.
     */
    val realm: i_2 = openRealm()

    private fun openRealm(): i_2 = i_2.g.d(config)

    fun close() {
        try {
            realm.close()
            // Set only after realm.close() returns without throwing, so a failed close leaves
            // finalize to post another close on the main thread.
            closed = true
            i_2.g.c(config)
        } catch (ignore: Exception) {
        }
    }

    suspend fun runInTransaction(function: (i_2) -> Unit) = realm.y(function)

    @Suppress("unused")
    protected fun finalize() {
        // Runs only when close() never got past realm.close(); the close is posted to the main
        // thread instead of run on the finalizer thread.
        if (!closed) {
            val mainThreadExecutor = Handler(Looper.getMainLooper())
            mainThreadExecutor.post { closeQuietly(this) }
        }
    }

    fun <T> withRealm(block: i_2.() -> T): T {
        return r_2.e(realm, block)
    }
}
