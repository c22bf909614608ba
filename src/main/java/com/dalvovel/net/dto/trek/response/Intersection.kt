/*
 * Serializable single-flag holder; enabled has no default, so input must supply it.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Intersection(
    val enabled: Boolean,
)
