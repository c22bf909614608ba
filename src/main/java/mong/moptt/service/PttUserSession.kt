/*
 * Session for a PTT login whose credentials are rebuilt from domainUsername and the stored
 * password on every access.
 */
package mong.moptt.service

class PttUserSession(providerId: Int, username: String, private val password: String): UserSession(SessionManager.normalizeBoardType(providerId), username) {

    /**
     * Keeps the raw provider id, while the parent receives the normalized value.
     */
    val loginType = providerId

    override val credentials: Credentials get() {
        return PttUserCredential(domainUsername, password)
    }

    override fun supportsFeature(feature: CacheType): Boolean {
        // Member functions cannot see constructor parameters, so this reads the inherited
        // providerId rather than the raw argument.
        val providerId = providerId
        return  when (feature) {
            CacheType.Poll -> providerId == 1
            CacheType.ProfilePhoto -> providerId == 1
            CacheType.Bookmarks -> providerId == 1
            CacheType.Blacklist -> true
            else -> super.supportsFeature(feature)
        }
    }

}
