/*
 * Serializable pair of impression settings read from a response; units and range are noted per
 * field.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class ImpSetting(
    val impDetectPercent: Double, // [0.0, 1.0], 畫面上有多少比例顯示給使用者，能被算為有看見
    val impRefreshMillis: Long //[ms], 滑動廣告列時，多久更新一次目前的曝光畫面範圍，確認廣告有被算為看見
)
