/*
 * Serializable response model holding a single Boolean flag, enabled.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Accelerometer(
    val enabled: Boolean,
)
