/*
 * Serializable tracker report that bundles the SDK version, timespan, type, device, entity, user
 * and an optional location into one object.
 */
package com.dalvovel.net.dto.tracker.request

import kotlinx.serialization.Serializable
import com.dalvovel.net.dto.Device
import com.dalvovel.net.dto.Entity
import com.dalvovel.net.dto.Location
import com.dalvovel.net.dto.User

@Serializable
data class ReportTrackerBo(
    val sdkVersion: String,
    val timespan: Int,
    val type: String,
    val device: Device,
    val entity: Entity,
    val location: Location? = null,
    val user: User,
)
