/*
 * Media source decoded from JSON with size, placeholder, VAST and widget fields; getAdTagUri
 * builds the ad tag Uri that srcShowField selects.
 */
package com.dalvovel.net.dto.trek.response

import android.net.Uri
import android.util.Base64
import com.dalvovel.net.trek.sealed.SrcShowField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaSrc(
    @SerialName("bg_placeholder")
    val backgroundPlaceHolder: String,
    val height: Int,
    val width: Int,
    val vastTag: String? = null,
    val vastXml: String? = null,
    @SerialName("widget_url")
    val widgetUrl: String? = null,
    @SerialName("widget_html")
    var widgetHtml: String? = null,
    val adm: String? = null,
    val srcShowField: String? = null
) {
    fun getAdTagUri(): Uri? {
        // A null or unknown srcShowField falls back to vastTag, as VAST_URL does.
        return when (srcShowField) {
            SrcShowField.VAST_URL.type -> vastTag?.let { Uri.parse(it) }
            SrcShowField.VAST_XML.type -> vastXml?.let {
                // Inline XML becomes a base64 data URI without line breaks, so it fits one Uri;
                // null XML gives null.
                Uri.parse(
                    "data:text/xml;base64," + Base64.encodeToString(
                        it.toByteArray(),
                        Base64.NO_WRAP
                    )
                )
            }
            else -> vastTag?.let { Uri.parse(it) }
        }
    }
}
