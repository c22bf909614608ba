/*
 * Holds one native ad decoded from JSON: its display text, images, tracking URLs, expiry and media
 * source, plus listeners, a controller and an OM factory that are set after decoding. A click,
 * whether wired through setNativeAdClickAction or triggered directly, ends in executeAdClickLogic.
 * That method reports the click and the third-party clicks through the controller, notifies the
 * listener, then opens originalUrl or passes it to a custom handler. isExpired and isVideoAd are
 * recomputed on every read.
 */
package com.dalvovel.net.dto.trek.response

import android.content.Context
import android.util.Log
import android.view.View
import com.dalvovel.net.dto.OmVerificationScriptResource
import com.dalvovel.net.trek.ads.CustomAdListener
import com.dalvovel.net.trek.ads.TrekAdListener
import com.dalvovel.net.trek.ads.controller.trek.TrekAdController
import com.dalvovel.net.trek.om.TrekOmFactory
import com.dalvovel.net.trek.sealed.SrcShowField
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import com.dalvovel.trek.impression.ImpressionListener
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the JSON, while any missing property without a
 * default makes decoding fail.
 */
@Serializable
data class TrekNativeAd (
    val adType: String,
    val allowCustomClickHandler: Boolean,
    val advertiserName: String,
    val callToAction: String? = null,
    val category: String,
    val sponsor: String,
    @SerialName("imgs") val images: List<ImgSrc>,
    @SerialName("text") val body: String,
    @SerialName("title") val headline: String,
    var imgMain: TrekNativeAdImage = TrekNativeAdImage(),
    var imgIcon: TrekNativeAdImage = TrekNativeAdImage(),
    var imgIconHd: TrekNativeAdImage = TrekNativeAdImage(),
    val unitInstanceId: String,
    var mediaContentAspectRatio: Float? = null,
    @SerialName("url_clc") internal val clickUrl: String,
    @SerialName("url_imp") internal val impressionUrl: String,
    @SerialName("url_original") internal val originalUrl: String,
    @SerialName("third_party_clc") internal val thirdPartyClickUrls: List<String>,
    @SerialName("third_party_imp") internal val thirdPartyImpUrls: List<String>,
    @SerialName("suprAdSrc") internal val mediaSrc: MediaSrc,
    @SerialName("impSetting") internal val impressionSetting: ImpressionSetting,
    val uuid: String,
    internal val validUntil: Long? = null,
    internal val omRes: List<OmVerificationScriptResource>? = listOf(),
    internal val setId: String,
    internal var contentUrl: String = "",
    internal var contentTitle: String = "",
    internal var trekAdListener: TrekAdListener? = null,
    internal var impressionListener: ImpressionListener? = null,
    @Contextual internal var trekAdController: TrekAdController? = null,
    @Contextual internal var trekOmFactory: TrekOmFactory? = null
    ) {

    // A null view is ignored, and each click uses the tapped view's own context.
    fun setNativeAdClickAction(view: View?) {
        view?.setOnClickListener {
            executeAdClickLogic(it.context)
        }
    }

    fun executeAdClickLogic(context: Context) {
        // If trekAdController is null, the whole click is skipped: no tracking, no listener call
        // and no navigation. Any exception is logged and skips the steps after it, so a failing
        // third-party call also stops onAdClicked and the browser.
        try {
            trekAdController?.let { controller ->
                val listener = trekAdListener
                controller.getClickEvent(clickUrl)
                thirdPartyClickUrls.forEach {
                    controller.getThirdPartyClickEvent(it)
                }
                listener?.onAdClicked()
                // Only an allowed custom handler combined with a CustomAdListener gets the URL
                // through onCustomClicked. Every other case opens originalUrl in the browser.
                if (allowCustomClickHandler) {
                    android.util.Log.d("TrekNativeAd", "Custom click handler allowed, trekAdListener: \$trekAdListener")
                    if (listener is CustomAdListener) {
                        android.util.Log.d("TrekNativeAd", "CustomAdListener detected, calling onCustomClicked with url: \$originalUrl")
                        listener.onCustomClicked(originalUrl)
                    } else {
                        android.util.Log.d("TrekNativeAd", "Default handler, opening browser with url: \$originalUrl")
                        TrekSdkSettingsUtils.openBrowser(context, originalUrl)
                    }
                } else {
                    android.util.Log.d("TrekNativeAd", "Custom click handler not allowed, opening browser with url: \$originalUrl")
                    TrekSdkSettingsUtils.openBrowser(context, originalUrl)
                }
            }
        } catch (e: Exception) {
            Log.e("nativeAdClickAction", e.toString())
        }
    }

    // validUntil is compared with System.currentTimeMillis, so it is in epoch milliseconds. Null
    // means the ad never expires, and an exactly equal time already counts as expired.
    val isExpired: Boolean
        get() {
            return validUntil != null && validUntil <= System.currentTimeMillis()
        }

    // A VAST srcShowField, or a non-empty vastTag or vastXml, marks the ad as video. Null strings
    // count as length 0, so an unmatched srcShowField with both strings null gives false.
    val isVideoAd: Boolean
        get() = mediaSrc.srcShowField == SrcShowField.VAST_URL.type || mediaSrc.srcShowField == SrcShowField.VAST_XML.type || (mediaSrc.vastTag?.length ?: 0) > 0 || (mediaSrc.vastXml?.length ?: 0) > 0
}
