package mong.moptt.model

import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import support.toRealm
import java.util.Calendar

/**
 * One cached value, stored in the cache realm under a key made of the kind of value and its own key.
 */
class CacheData : RealmObject {
    @PrimaryKey
    var key: String = ""

    @JvmField
    var value: String? = null

    var expiredAt: RealmInstant? = null

    fun setCacheKey(cls: Class<*>?, key: String) {
        this.key = cacheKeyFor(cls, key)
    }

    /** Expires the value after the given amount of a Calendar field (for example Calendar.MINUTE). */
    fun expireAfter(field: Int, amount: Int) {
        val expiry = Calendar.getInstance()
        expiry.add(field, amount)
        expiredAt = expiry.time.toRealm()
    }

    fun isExpired(): Boolean = expiredAt.let { it != null && it <= RealmInstant.now() }

    companion object {
        @JvmStatic
        fun cacheKeyFor(cls: Class<*>?, key: String): String = "${cls?.name}:$key"
    }
}
