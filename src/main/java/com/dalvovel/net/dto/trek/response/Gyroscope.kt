/*
 * Serializable gyroscope setting that carries one required flag.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

/**
 * Enabled has no default, so decoding fails when that key is missing.
 */
@Serializable
data class Gyroscope(val enabled: Boolean)
