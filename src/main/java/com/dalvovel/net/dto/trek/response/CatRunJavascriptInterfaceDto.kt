/*
 * Serializable response pairing a Long date with a nested Message object.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class CatRunJavascriptInterfaceDto(
    val date: Long,
    val message: Message,
)
