/*
 * Carries the fields of an eids refresh request; kotlinx.serialization writes the multi-word
 * properties under the snake_case keys given by @SerialName.
 */
package com.dalvovel.net.dto.eids.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and has no default, so each caller must pass all twelve arguments, using
 * null where a value is absent.
 */
@Serializable
data class EidsRefreshRequestBody (
    val bundle:String?,
    val ver:String?,
    val ua:String?,
    @SerialName("ad_id") val adId:String?,
    @SerialName("ad_id_type") val adIdType:String?,
    @SerialName("hashed_email") val hashedEmail:String?,
    @SerialName("hashed_phone") val hashedPhone:String?,
    @SerialName("current_hashed_email") val currentHashedEmail:String?,
    @SerialName("current_hashed_phone") val currentHashedPhone:String?,
    @SerialName("eid_type") val eidType:String?,
    @SerialName("refresh_token") val refreshToken:String?,
    @SerialName("refresh_key") val refreshKey:String?
)
