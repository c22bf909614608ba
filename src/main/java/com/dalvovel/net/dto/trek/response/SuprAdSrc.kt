/*
 * Holds one serializable ad source with its size, popup and VAST fields, and turns it into a URI
 * for an ad player. getAdTagUri picks the source by comparing srcShowField with SrcShowField
 * types.
 */
package com.dalvovel.net.dto.trek.response

import android.net.Uri
import android.util.Base64
import com.dalvovel.net.trek.sealed.SrcShowField
import kotlinx.serialization.Serializable

@Serializable
internal data class SuprAdSrc constructor(
    val bg_placeholder: String,
    val height: Int,
    val width: Int,
    val isHasPopupRatio: Boolean,
    val popupHeight: Int,
    val popupWidth: Int,
    val urlInteractivePopups: List<UrlInteractivePopups>? = null,
    val vastTag: String? = null,
    val vastXml: String? = null,
    val widget_url: String? = null,
    var widget_html: String? = null,
    val adm: String? = null,
    val srcShowField: String? = null
) {
    /**
     * Returns null whenever the field chosen for that source type is null, rather than parsing an
     * empty value.
     */
    fun getAdTagUri(): Uri? {
        return if (srcShowField == SrcShowField.VAST_URL.type) {
            Uri.parse(vastTag ?: return null)
        } else if (srcShowField == SrcShowField.VAST_XML.type) {
            // NO_WRAP keeps line breaks out of the encoded text, so the data URI stays on one
            // line.
            val base64VastXml = Base64.encodeToString(
                (vastXml ?: return null).toByteArray(Charsets.UTF_8), Base64.NO_WRAP
            )
            Uri.parse("data:text/xml;base64,$base64VastXml")
        } else {
            // Any other source type falls back to the VAST tag URL
            Uri.parse(vastTag ?: return null)
        }
    }
}
