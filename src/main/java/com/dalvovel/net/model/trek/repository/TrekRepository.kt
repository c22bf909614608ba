/*
 * Fetches a native ad from the ad server and fills it in before returning it: it copies content
 * fields from the request payload, works out a display aspect ratio and downloads the ad's images
 * as drawables. Images go through the shared cache in TrekSdkSettingsUtils, so a URL already
 * fetched is served from memory. The downloads are blocking HttpsURLConnection calls made inside
 * the suspend postAd, so the caller's dispatcher decides which thread they block. The event and
 * script methods each build a fresh Retrofit service and hand back its response unchanged.
 */
package com.dalvovel.net.model.trek.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri

import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import com.dalvovel.net.dto.trek.response.TrekNativeAdImage
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.trek.TrekService
import com.dalvovel.net.utils.TrekSdkSettingsUtils

import java.io.BufferedInputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import okhttp3.ResponseBody

import retrofit2.Response

class TrekRepository(private val context: Context) {

    /**
     * Returns the same Response it received. When the body or its success part is null, nothing is
     * filled in and the caller gets the raw result.
     */
    suspend fun postAd(bo: AdBo): Response<TrekNativeAdDto?> {

        val postAd = RetrofitBuilder.createService(
            "https://api.adserver.example",
            TrekService::class.java,
            TrekSdkSettingsUtils.json
        ).postAd(bo)

        postAd.body()?.success?.apply {
            this.contentUrl = bo.payload.contentUrl
            this.contentTitle = bo.payload.contentTitle

            this.mediaContentAspectRatio = getAspectRatio(this)
            // The placeholder drawable is not stored here. The call only fills the image cache so
            // that later lookups of this URL hit it.
            if (this.suprAdSrc.bg_placeholder.isNotEmpty()) {
                downloadImage(this.suprAdSrc.bg_placeholder)
            }

            // Images with an empty src are skipped and keep whatever image they had. Every other
            // image gets a TrekNativeAdImage, and only the three labels below are also copied to
            // the ad's shortcut fields.
            this.imgs.filter {
                it.src.isNotEmpty()
            }
                .forEach { img ->
                    val image = TrekNativeAdImage(Uri.parse(img.src), downloadImage(img.src))

                    img.image = image
                    when (img.label) {
                        "img_icon_hd" -> this.imgIconHd = image
                        "img_icon" -> this.imgIcon = image
                        "img_main" -> this.imgMain = image
                    }

                }
        }

        return postAd
    }

    private fun downloadImage(target: String): Drawable? {
        var urlConnection: HttpsURLConnection? = null
        return try {

            // On a cache hit, the return inside let exits downloadImage at once, so no connection
            // is opened.
            TrekSdkSettingsUtils.getImageCache()[target]?.let { bitmap ->
                return BitmapDrawable(context.resources, bitmap)
            }

            val url = URL(target)
            // A connection that is not HTTPS becomes null here instead of throwing.
            urlConnection = url.openConnection() as? HttpsURLConnection

            val inh = BufferedInputStream(urlConnection?.getInputStream())
            val bitmap = BitmapFactory.decodeStream(inh)

            // The cache is keyed by the exact URL string, so the placeholder and image downloads
            // share entries.
            TrekSdkSettingsUtils.setImageCache(target, bitmap)
            val drawable = BitmapDrawable(context.resources, bitmap)

            drawable
        } catch (e: Exception) {
            urlConnection?.disconnect()
            null
        } finally {
            urlConnection?.disconnect()
        }

    }

    /**
     * Returns the whole body as text, or null if any exception occurs or the connection is not
     * HTTPS.
     */
    private fun downloadUrlToHtmlString(target: String): String? {
        var urlConnection: HttpsURLConnection? = null
        var html: String? = null
        try {
            val url = URL(target)
            urlConnection = url.openConnection() as? HttpsURLConnection
            urlConnection?.inputStream?.bufferedReader()?.readText()?.also {
                html = it
            }
        } catch (e: Exception) {
            urlConnection?.disconnect()
        } finally {
            urlConnection?.disconnect()
        }
        return html
    }

    private fun getAspectRatio(ad: TrekNativeAd): Float? {

        // Banners get no ratio. Video ads use a fixed 9/16, which is 0.5625.
        if (ad.adType == "BANNER") return null

        if (ad.isVideoAd()) {
            return 9 / 16f
        }

        // Convert the source size to pixels before taking the ratio
        val density = context.resources.displayMetrics.density
        // A zero size falls back to 1200 by 628, and adding 0.5 before toInt rounds to the nearest
        // pixel. For example, with both sizes zero at density 2 the result is 2400 and 1256 px, so
        // the ratio of height over width is about 0.523.
        val widthPx = ((if (ad.suprAdSrc.width != 0) ad.suprAdSrc.width else 1200) * density + 0.5f).toInt()
        val heightPx = ((if (ad.suprAdSrc.height != 0) ad.suprAdSrc.height else 628) * density + 0.5f).toInt()

        return heightPx / widthPx.toFloat()

    }

    /**
     * Each call builds a new service and passes the url to TrekService as given.
     */
    suspend fun getThirdPartyImpressionEvent(url: String): Response<ResponseBody?> = RetrofitBuilder.createService(
        "https://api.adserver.example",
        TrekService::class.java,
        TrekSdkSettingsUtils.json
    )
        .getThirdPartyImpressionEvent(url)

    suspend fun getThirdPartyClickEvent(url: String): Response<ResponseBody?> = RetrofitBuilder.createService(
        "https://api.adserver.example",
        TrekService::class.java,
        TrekSdkSettingsUtils.json
    )
        .getThirdPartyClickEvent(url)

    suspend fun getImpressionEvent(url: String): Response<ResponseBody?> = RetrofitBuilder.createService(
        "https://api.adserver.example",
        TrekService::class.java,
        TrekSdkSettingsUtils.json
    )
        .getImpressionEvent(url)

    suspend fun getClickEvent(url: String): Response<ResponseBody?> = RetrofitBuilder.createService(
        "https://api.adserver.example",
        TrekService::class.java,
        TrekSdkSettingsUtils.json
    )
        .getClickEvent(url)

    /**
     * Like the event methods, this returns the raw response body without reading it.
     */
    suspend fun getOmJs(): Response<ResponseBody?> = RetrofitBuilder.createService(
        "https://api.adserver.example",
        TrekService::class.java,
        TrekSdkSettingsUtils.json
    )
        .getOmJs()

}
