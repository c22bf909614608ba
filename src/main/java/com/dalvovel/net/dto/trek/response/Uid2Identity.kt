/*
 * Models the identity payload decoded from JSON, with each SerialName mapping a snake_case key to
 * its property.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable, so a key sent as JSON null decodes to null instead of failing.
 */
@Serializable
data class Uid2Identity(
    @SerialName("advertising_token")
    val advertisingToken: String?,
    @SerialName("refresh_token")
    val refreshToken: String?,
    @SerialName("identity_expires")
    val identityExpires: Long?,
    @SerialName("refresh_expires")
    val refreshExpires: Long?,
    @SerialName("refresh_from")
    val refreshFrom: Long?,
    @SerialName("refresh_response_key")
    val refreshResponseKey: String?
)
