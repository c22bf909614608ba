/*
 * Holds a place's address, coordinates, categories, metadata, title and link.
 */
package com.dalvovel.net.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys still decode.
 */
@Serializable
data class Location(
    val address: String = "",
    val categories: List<String> = listOf(""),
    val id: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val meta: TrekJsonObject = TrekJsonObject(),
    val title: String = "",
    val url: String = ""
)
