/*
 * Holds one tracker error entry; kotlinx.serialization requires all three fields when decoding.
 */
package com.dalvovel.net.dto.tracker.response

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val code: Int,
    val key: String,
    val message: String
)
