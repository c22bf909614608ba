/*
 * Serializable response with an integer code plus string key and message.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val code: Int,
    val key: String,
    val message: String,
)
