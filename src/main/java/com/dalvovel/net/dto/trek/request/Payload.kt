/*
 * Serializable request body pairing a content category, URL and title with a TrekJsonObject meta
 * field.
 */
package com.dalvovel.net.dto.trek.request

import com.dalvovel.net.dto.TrekJsonObject
import kotlinx.serialization.Serializable

@Serializable
data class Payload(
    val category: String,
    val contentUrl: String,
    val contentTitle: String,
    val meta: TrekJsonObject,
)
