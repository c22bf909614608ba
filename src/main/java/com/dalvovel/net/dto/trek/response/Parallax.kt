/*
 * Serializable holder of one Boolean; decoding fails when enabled is absent.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Parallax(
    val enabled: Boolean,
)
