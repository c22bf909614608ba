/*
 * Holds one deserialized extended-ID record with its tokens and expiry times, and checks it
 * against a caller-supplied current time or a list of removal types.
 */
package com.dalvovel.net.dto.eids.response

import com.dalvovel.net.trek.sealed.EidsRemoveByType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class UserEids(
    @SerialName("eid_type") val eidType: String,
    @SerialName("source") val source: String,
    @SerialName("hashed_email") val hashedEmail: String?,
    @SerialName("hashed_phone") val hashedPhone: String?,
    @SerialName("advertising_token") val advertisingToken: String,
    @SerialName("refresh_token") val refreshToken: String?,
    @SerialName("identity_expires") val identityExpires: Long?,
    @SerialName("refresh_from") val refreshFrom: Long?,
    @SerialName("refresh_expires") val refreshExpires: Long?,
    @SerialName("refresh_key") val refreshKey: String?,
    @SerialName("remove_by") val removeBy: List<String>?,
    @SerialName("ext") val ext: Map<String, JsonElement>?
) {
    /**
     * A null time counts as 0, so it is already past for any positive now; the comparison is
     * strict, so a time equal to now is not yet past.
     */
    fun identityTimeout(now: Long): Boolean {
        return (identityExpires ?: 0L) < now
    }

    fun refreshTimeout(now: Long): Boolean {
        return (refreshExpires ?: 0L) < now
    }

    fun needRefresh(now: Long): Boolean {
        return (refreshFrom ?: 0L) < now
    }

    /**
     * Null removeBy matches nothing; removeBy ["a","b"] against types whose type values are ["b"]
     * returns true.
     */
    fun needRemove(types: List<EidsRemoveByType>): Boolean {
        return (removeBy ?: emptyList()).intersect(types.map { it.type }.toSet()).isNotEmpty()
    }
}
