/*
 * Serializable image entry with size, label and source; image defaults when omitted.
 */
package com.dalvovel.net.dto.trek.response

import kotlinx.serialization.Serializable

@Serializable
data class ImgSrc(
    val height: Int,
    val label: String,
    val src: String,
    val width: Int,

    var image: TrekNativeAdImage = TrekNativeAdImage()
)
