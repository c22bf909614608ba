/*
 * Fetches native ads, fills them in with derived fields and downloaded images, and sends tracking
 * events, with each network call exposed as a cold Flow. postAd is the main path: it posts the
 * request, then setDataToTrekNativeAd copies payload fields onto the returned ad, computes the
 * media aspect ratio with getAspectRatio and builds image assets with downloadImage. downloadImage
 * checks a shared image cache before going to the network. nativeAdOptions is mutable state read
 * during image download, so it must be set before postAd is collected to take effect.
 */
package com.dalvovel.net.model.repository.trek

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log

import com.dalvovel.net.dto.error.request.ErrorReport
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.Errors
import com.dalvovel.net.dto.trek.response.ImgSrc
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import com.dalvovel.net.dto.trek.response.TrekNativeAdImage
import com.dalvovel.net.network.Resource
import com.dalvovel.net.service.trek.TrekService
import com.dalvovel.net.trek.TrekAds
import com.dalvovel.net.trek.ads.NativeAdOptions
import com.dalvovel.net.utils.ErrorReportUtils
import com.dalvovel.net.utils.TrekSdkSettingsUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import retrofit2.HttpException

import java.io.BufferedInputStream
import java.io.IOException
import java.net.URL

/**
 * trekService carries the init and ad-fetch calls, while commonService carries all four click and
 * impression calls.
 */
class TrekRepository internal constructor(
    private val trekService: TrekService,
    private val commonService: TrekService
) {
    /**
     * When shouldReturnUrlsForImageAssets() returns true, non-background images keep only their
     * URI and get no drawable.
     */
    var nativeAdOptions: NativeAdOptions? = null

    private val TAG = TrekRepository::class.java.simpleName

    /**
     * Private method: Download the text content of the given URL, or null on failure.
     */
    private suspend fun downloadHtmlContentFromUrl(urlString: String): String? =
        withContext(Dispatchers.IO) {
            // The whole response body is read as text in one piece; any exception, including a
            // malformed URL, gives null.
            try {
                // The nested use blocks close the reader and the stream even when reading throws.
                URL(urlString).openStream().use { stream ->
                    stream.bufferedReader().use { it.readText() }
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Private method: For download the native ad image content.
     */
    private suspend fun downloadImage(imageUrl: String?, isBackgroundImg: Boolean): Drawable? =
        withContext(Dispatchers.IO) {
            // Background placeholders skip this check, so they are still downloaded when the
            // options ask for URLs only.
            if (nativeAdOptions?.shouldReturnUrlsForImageAssets() == true && !isBackgroundImg) {
                return@withContext null
            }
            try {
                // Only URLs starting with "http" are fetched, which covers "https" as well; a
                // null, empty or other-scheme URL gives null.
                if (imageUrl.isNullOrEmpty() || imageUrl.startsWith("http").not()) {
                    return@withContext null
                }

                // A drawable cannot be built without the application context, so this returns
                // before any network work.
                val context = TrekAds.applicationContext ?: return@withContext null
                // 快取圖片以重用它
                val cachedBitmap = TrekSdkSettingsUtils.imageCache.get(imageUrl)
                // A cache hit, keyed by the full URL string, skips the network entirely.
                if (cachedBitmap != null) {
                    return@withContext TrekSdkSettingsUtils.getBitmapDrawable(context, cachedBitmap)
                }

                val url = URL(imageUrl)
                // Open the connection.
                val connection = url.openConnection()
                // Both timeouts are in milliseconds: 10000 for connecting and 15000 for reading.
                connection.connectTimeout = 1000 * 10 // Set the connection timeout value to 10 seconds.
                connection.readTimeout = 1000 * 15 // Set the read timeout to 15 seconds.
                connection.useCaches = true // Use caching if available.
                // Create an input stream to read the image data.
                val inputStream = connection.inputStream
                // Wrap with BufferedInputStream for improved I/O performance.
                val buffer = inputStream.buffered() // 8KB buffer size
                // Use BitmapFactory to decode the input stream and create a Bitmap.
                val image = buffer.use { BitmapFactory.decodeStream(it) } ?: return@withContext null

                // 快取影像以重用它
                TrekSdkSettingsUtils.setImageCache(imageUrl, image)
                // Only bitmaps that decoded successfully reach the cache.
                TrekSdkSettingsUtils.getBitmapDrawable(context, image)
            } catch (e: Exception) {
                // Timeouts, IO errors and any other failure give null, so one missing image does
                // not fail the whole ad.
                return@withContext null
            }
        }

    /**
     * Private method: Get the height-to-width ratio of the media assets.
     */
    private fun getAspectRatio(nativeAd: TrekNativeAd): Float? {
        // Banner ads report no media aspect ratio.
        if (nativeAd.adType == "BANNER") {
            return null
        }

        if (nativeAd.isVideoAd) {
            // Video ads use a fixed ratio of 9/16, which is 0.5625.
            return 9f / 16  //default by horizontal orientation.
        }

        // Without a context there is no density, so the video ratio is the fallback.
        val displayMetrics = TrekAds.applicationContext?.resources?.displayMetrics ?: return 9f / 16

        val density = displayMetrics.density
        // A zero width or height falls back to 1200 or 628, and adding 0.5 rounds the value before
        // truncation. For example, at density 2 this gives (2400 + 0.5).toInt() = 2400 and 1256,
        // so the ratio is about 0.523.
        val actualWidth = ((nativeAd.mediaSrc.width.takeIf { it != 0 } ?: 1200) * density + 0.5f).toInt()
        val actualHeight = ((nativeAd.mediaSrc.height.takeIf { it != 0 } ?: 628) * density + 0.5f).toInt()

        // The ratio is height over width, so landscape media gives a value below 1.
        return actualHeight.toFloat() / actualWidth
    }

    /**
     * Set data to a TrekNativeAd object.
     */
    private suspend fun setDataToTrekNativeAd(
        additionalRequest: AdBo,
        nativeAd: TrekNativeAd
    ): TrekNativeAd =
        withContext(Dispatchers.IO) {
            // The ad is changed in place, and the same instance is returned.
            nativeAd.contentUrl = additionalRequest.payload.contentUrl
            nativeAd.contentTitle = additionalRequest.payload.contentTitle
            nativeAd.mediaContentAspectRatio = getAspectRatio(nativeAd)
            // The returned drawable is ignored here, so the effect of this call is to put the
            // placeholder into the image cache.
            if (nativeAd.mediaSrc.backgroundPlaceHolder.isNotEmpty() && nativeAd.isVideoAd) {
                downloadImage(nativeAd.mediaSrc.backgroundPlaceHolder, true)
            }

            // Entries with an empty src are dropped and get no image object.
            val imgSrcList = ArrayList<ImgSrc>().apply {
                nativeAd.images.forEach {
                    if (it.src.isNotEmpty()) {
                        add(it)
                    }
                }
            }

            // Images download one after another. Each result is stored on its ImgSrc and in the ad
            // slot that matches its label. If two entries share a label, the later one wins.
            // Entries with unknown labels keep the image only on their ImgSrc.
            imgSrcList.forEach { imgSrc ->
                imgSrc.image = TrekNativeAdImage(
                    uri = Uri.parse(imgSrc.src),
                    drawable = downloadImage(imgSrc.src, false)
                )
                when (imgSrc.label) {
                    "img_icon_hd" -> {
                        nativeAd.imgIconHd = imgSrc.image
                    }
                    "img_icon" -> {
                        nativeAd.imgIcon = imgSrc.image
                    }
                    "img_main" -> {
                        nativeAd.imgMain = imgSrc.image
                    }
                    else -> {
                        // do nothing
                    }
                }
            }

            return@withContext nativeAd
        }

    /**
     * Send click event to Trek's server.
     */
    suspend fun getClickEvent(
        url: String,
    ) = flow<Unit> {
        // The flow never emits and is cold, so the request is only sent when a caller collects it.
        // A null body is logged as an error. HTTP and IO failures are logged here, and any other
        // exception is logged by the catch operator below.
        try {
            val response = commonService.getClickEvent(url)
            if (response.body() != null) {
                Log.i(TAG, "Sent click event success.")
            } else {
                Log.i(TAG, "Sent click event error.")
            }
        } catch (e: HttpException) {
            Log.i(TAG, e.localizedMessage ?: "Sent click event error.")
        } catch (e: IOException) {
            Log.i(TAG, e.localizedMessage ?: "Sent click event error.")
        }
    }.catch { e ->
        Log.i(TAG, e.localizedMessage ?: "An unexpected error occurred.")
    }.flowOn(Dispatchers.IO)

    /**
     * Send impression event to Trek's server.
     */
    suspend fun getImpressionEvent(
        url: String
    ) = flow<Unit> {
        try {
            val response = commonService.getImpressionEvent(url)
            if (response.body() != null) {
                Log.i(TAG, "Sent impression event success.")
            } else {
                Log.i(TAG, "Sent impression event error.")
            }
        } catch (e: HttpException) {
            Log.i(TAG, e.localizedMessage ?: "Sent impression event error.")
        } catch (e: IOException) {
            Log.i(TAG, e.localizedMessage ?: "Sent impression event error.")
        }
    }.catch { e ->
        Log.i(TAG, e.localizedMessage ?: "An unexpected error occurred.")
    }.flowOn(Dispatchers.IO)

    /**
     * Send click event to third-party server.
     */
    suspend fun getThirdPartyClickEvent(
        url: String
    ) = flow<Unit> {
        try {
            // Third-party tracking URLs go through the same commonService as the first-party
            // events.
            val response = commonService.getThirdPartyClickEvent(url)
            if (response.body() != null) {
                Log.i(TAG, "Sent third party click event success.")
            } else {
                Log.i(TAG, "Sent third party click event error.")
            }
        } catch (e: HttpException) {
            Log.i(TAG, e.localizedMessage ?: "Sent third party click event error.")
        } catch (e: IOException) {
            Log.i(TAG, e.localizedMessage ?: "Sent third party click event error.")
        }
    }.catch { e ->
        Log.i(TAG, e.localizedMessage ?: "An unexpected error occurred.")
    }.flowOn(Dispatchers.IO)

    /**
     * Send impression event to third-party server.
     */
    suspend fun getThirdPartyImpressionEvent(
        url: String
    ) = flow<Unit> {
        try {
            val response = commonService.getThirdPartyImpressionEvent(url)
            if (response.body() != null) {
                Log.i(TAG, "Sent third party impression event success.")
            } else {
                Log.i(TAG, "Sent third party impression event error.")
            }
        } catch (e: HttpException) {
            Log.i(TAG, e.localizedMessage ?: "Sent third party impression event error.")
        } catch (e: IOException) {
            Log.i(TAG, e.localizedMessage ?: "Sent third party impression event error.")
        }
    }.catch { e ->
        Log.i(TAG, e.localizedMessage ?: "An unexpected error occurred.")
    }.flowOn(Dispatchers.IO)

    /**
     * Send app's settings to Trek's server.
     */
    fun init(
        adBo: AdBo
    ) = flow<Unit> {
        // Unlike the other flows, this one has no flowOn or catch. It therefore runs in the
        // collector's context, and exceptions other than HTTP or IO ones reach the collector. The
        // response is not inspected.
        try {
            trekService.init(adBo)
        } catch (e: HttpException) {
            Log.i(TAG, e.localizedMessage ?: "Sent init event error.")
        } catch (e: IOException) {
            Log.i(TAG, e.localizedMessage ?: "Sent init event error.")
        }
    }

    /**
     * Submit ad requests and receive ad responses.
     */
    suspend fun postAd(
        adBo: AdBo
    ) = flow<Resource<TrekNativeAd>> {
        try {
            // The custom endpoint is used only when both the domain and the path are non-empty,
            // and it is formed by joining them directly with no separator.
            val data = if (TrekSdkSettingsUtils.ATSSPDomain.isNotEmpty() && TrekSdkSettingsUtils.ATSSPPathFetchAd.isNotEmpty()) {
                trekService.postAd(TrekSdkSettingsUtils.ATSSPDomain + TrekSdkSettingsUtils.ATSSPPathFetchAd, adBo)
            } else {
                trekService.postAd(adBo)
            }


            val success = data.success
            // Without a success payload, the first error message is used, or a generic text if
            // errors is null. An empty errors list throws here and ends in the catch operator
            // below.
            if (success != null) {
                val adData = setDataToTrekNativeAd(adBo, success)
                emit(Resource.Success(adData))
            } else {
                val err = data.errors?.get(0)?.message ?: "An unexpected error occurred"
                emit(Resource.Error(message = err))
            }
        } catch (e: HttpException) {
            emit(Resource.Error(
                message = e.response()?.errorBody()?.let {
                    // The error body is parsed as Errors JSON. A parse failure or an empty list
                    // throws on to the catch operator.
                    val error = TrekSdkSettingsUtils.json.decodeFromString<Errors>(it.string())
                    error.errors[0].message
                } ?: "An unexpected error occurred"
            ))
        } catch (e: IOException) {
            // An IOException here means the server could not be reached, so a connectivity message
            // is emitted.
            emit(Resource.Error(
                message = "Couldn't reach server. Check your internet connection."
            ))
        }
    }.catch { e ->
        Log.i(TAG, e.localizedMessage ?: "request ad error.")
        // Any exception not handled above, such as a JSON parse failure, is reported with the
        // request and its stack trace.
        val errorReport = ErrorReport(
            adBo,
            null,
            e.stackTraceToString()
        )
        ErrorReportUtils.sendFetchAdError(errorReport)
        // After the report is sent, a generic Error is emitted so the collector still receives a
        // Resource.
        emit(Resource.Error(message = ("An unexpected error occurred.")))
    }.flowOn(Dispatchers.IO)
}
