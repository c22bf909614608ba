/*
 * Serializable identifier: an id defaulting to empty, plus optional raw JSON extensions.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.json.JsonElement

@kotlinx.serialization.Serializable
data class Uid(
    val id: String = "",
    val ext: Map<String, JsonElement>?
)
