/*
 * Serializable impression config; neither field has a default, so decoding fails if one is absent.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class ImpressionSetting(
    /** 曝光偵測像素門檻*/
    val impDetectPercent: Double,
    val impRefreshMillis: Long,
)
