/*
 * Serializable device and app description in which every field has a default, so an instance can
 * be built or decoded with fields absent.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    var adID:String ="",
    val appVersion: String? = "",
    val deviceBrand: String = "",
    val deviceID: String = "",
    val deviceModel: String = "",
    val networkCond: String = "",
    val networkOperator: String = "",
    val osVersion: String = "",
    val SDK_INT: Int = 0,
    val webSessionId: String = "",
)
