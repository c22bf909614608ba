/*
 * Message decoded from JSON: a required action, with url_clc and payload null when absent.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Message (
    val action: String,
    val url_clc: String? = null,
    val payload: Payload? = null
)
