/*
 * Response wrapper with a success ad and an error list, both nullable and optional.
 */
package com.dalvovel.net.dto.trek.response

import com.dalvovel.net.dto.tracker.response.Error
import kotlinx.serialization.Serializable

@Serializable
data class TrekNativeAdDto(
    val success: TrekNativeAd? = null,
    val errors: List<Error>? = null
)
