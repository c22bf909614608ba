/*
 * Serializable container for optional sensor event sections in a response.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding succeeds when any of the uppercase keys is absent.
 */
@Serializable
data class Events(
    val ACCELEROMETER : Accelerometer? = null,
    val GYROSCOPE : Gyroscope? = null,
    val PARALLAX : Parallax? = null,
    val INTERSECTION : Intersection? = null
)
