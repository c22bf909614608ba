/*
 * Describes a request body that kotlinx.serialization maps to JSON, each property using the key
 * named in its SerialName annotation.
 */
package com.dalvovel.net.dto.eids.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every argument must be passed, even as null; the list itself and
 * its elements may be null.
 */
@Serializable
data class EidsGenerationRequestBody(
    @SerialName("exists_eid_type") val existsEidType: List<String?>?,
    @SerialName("bundle") val bundle: String?,
    @SerialName("ver") val version: String?,
    @SerialName("ua") val userAgent: String?,
    @SerialName("ad_id") val adId: String?,
    @SerialName("ad_id_type") val adIdType: String?,
    @SerialName("hashed_email") val hashedEmail: String?,
    @SerialName("hashed_phone") val hashedPhone: String?,
    @SerialName("device_id") val deviceID: String?
)
