/*
 * Serializable payload; each field has a default, so any may be omitted.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class Payload(
    val url: String? = "",
    val events: Events? = null,
    val preloadUrls: List<String>? = null,
){
}
