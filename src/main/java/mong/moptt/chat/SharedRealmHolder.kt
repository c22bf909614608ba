/*
 * Hands callers a Realm for the MoChatChannelStates schema. On the main thread one cached instance
 * is reused and reopened once it is closed. Other threads get a newly opened instance on each
 * call. The configuration is built once, on first use.
 */
package mong.moptt.chat

import android.os.Looper
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration

object SharedRealmHolder {
    private var realm: Realm? = null
    /**
     * Holds a RealmConfiguration, not a Realm, and builds it on the first read of rConfig.
     */
    private val lazyRealm by lazy {
        openRealm()
    }
    private val rConfig: RealmConfiguration
        get() = lazyRealm

    /**
     * Because deleteRealmIfMigrationNeeded is set, a file whose schema differs from version 2 is
     * deleted rather than migrated.
     */
    private fun openRealm() = RealmConfiguration
        .Builder(setOf(MoChatChannelStates::class))
        .name("mochat-shared.realm")
        .schemaVersion(2)
        .deleteRealmIfMigrationNeeded()
        .build()

    fun close() {
        realm?.close()
        realm = null
    }

    fun <T> withRealm(block: (r: Realm) -> T): T {
        // Off the main thread a separate instance is opened instead of the shared one
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return block(Realm.open(this.rConfig))
        }

        // Reopens when the Realm was never opened or has been closed, for example by close().
        if (this.realm == null || this.realm!!.isClosed())
            this.realm = Realm.open(this.rConfig)

        return block(this.realm!!)
    }
}
