/*
 * Serializable record with no default values, so decoding fails when any field, including meta, is
 * missing.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.Serializable

@Serializable
data class Entity(
    val id: String,
    val title: String,
    val type: String,
    val url: String,
    val categories: List<String>,
    val tags: List<String>,
    val meta: TrekJsonObject
)
