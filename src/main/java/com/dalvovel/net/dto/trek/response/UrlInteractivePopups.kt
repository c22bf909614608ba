/*
 * Serializable pair of an optional key and URL, both null by default.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class UrlInteractivePopups(
    val key: String? = null,
        val url: String? = null
)
