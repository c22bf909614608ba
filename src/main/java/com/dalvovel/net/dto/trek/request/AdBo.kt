/*
 * Serializable request body bundling device, user, SDK and mediation versions, placement and
 * payload with optional endpoint settings.
 */
package com.dalvovel.net.dto.trek.request

import com.dalvovel.net.dto.Device
import com.dalvovel.net.dto.User
import kotlinx.serialization.Serializable

/**
 * Absent endpoint keys decode as empty strings, while an explicit JSON null stays null.
 */
@Serializable
data class AdBo(
  val device: Device,
  val user: User,
  val sdkVersion: String,
  val sdkVersionCode: Int,
  val mediationVersion: String,
  val mediationVersionCode: Int,
  val placeUid: String,
  val payload: Payload,
  val sspDomain: String? = "",
  val sspPathFetchAd: String? = "",
  val eidsDomain: String? = "",
  val eidsPathGenerate: String? = "",
  val eidsPathRefresh: String? = "",
  val trackerDomain: String? = "",
  val trackerPathReport: String? = "",
)
