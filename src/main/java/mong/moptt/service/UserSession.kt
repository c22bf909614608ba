/*
 * Represents a logged-in account keyed by providerId and username. On construction it loads the
 * saved token for domainUsername from preferences. store and api are created lazily on first
 * access, and the api writes refreshed tokens back to preferences. logout clears the saved token
 * and closes the store.
 */
package mong.moptt.service

import mong.moptt.App

/**
 * 描述登入狀態
 */
abstract class UserSession constructor(val providerId: Int, val username: String) {

    val domainUsername: String = SessionManager.formatValue(providerId, username)

    /**
     * Created through RealmUserDataStore.open, so the first access must happen on the main thread
     * or it throws.
     */
    val store: RealmUserDataStore by lazy { createStore(this) }

    val api: MoPttApi by lazy { createApi(this) }

    /**
     * 身份認證方法
     */
    abstract val credentials: Credentials

    var token: String?
        private set

    open fun supportsFeature(feature: CacheType): Boolean {
        return false
    }

    companion object {
        private fun createApi(session: UserSession): MoPttApi {
            return MoPttApi(session) { newToken -> saveToken(session, newToken) }
        }

        private fun saveToken(session: UserSession, token: String) {
            App.getInstance().preferences.setSession(1, session.domainUsername, token)
        }

        private fun createStore(session: UserSession): RealmUserDataStore {
            return RealmUserDataStore.open(session.username)
        }
    }

    /**
     * Runs after the property initializers declared above it, so domainUsername is already set
     * when the token is looked up.
     */
    init {
        token = App.getInstance().preferences.getSession(1, domainUsername)
    }

    fun logout() {
        App.getInstance().preferences.setSession(1, domainUsername, null)
        // If store was never touched, this opens the realm just to close it, so logout also has to
        // run on the main thread.
        store.close()
    }

    override fun toString(): String {
        return "${javaClass.simpleName}@$domainUsername"
    }

}
