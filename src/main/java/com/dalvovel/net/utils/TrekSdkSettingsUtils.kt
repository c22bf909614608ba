/*
 * Holds process-wide SDK state in one object: version constants, a lenient JSON parser, endpoint
 * strings set through updateSettings, the default user agent, and two LRU caches. initImageCache
 * must run before setImageCache or any read of imageCache, because that lateinit property throws
 * until it is assigned. The instance-id cache instead builds a fallback on first access, and
 * initUnitInstanceIdCache replaces it with a size taken from memoryCacheSizeBytes.
 */
package com.dalvovel.net.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.LruCache
import android.webkit.WebSettings
import kotlinx.serialization.json.Json
import com.dalvovel.net.extension.memoryCacheSizeBytes

object TrekSdkSettingsUtils {
    const val SDK_VERSION: String = "5.0.8"

    const val SDK_VERSION_CODE: String = "43"

    const val OS: String = "android"

    lateinit var imageCache: LruCache<String, Bitmap>
        private set

    private lateinit var unitInstanceIdCacheValue: LruCache<String, String>

    // Falls back to a 5 MB cache when initUnitInstanceIdCache has not been called yet
    val unitInstanceIdCache
        get(): LruCache<String, String> {
            if (!::unitInstanceIdCacheValue.isInitialized) {
                // No sizeOf override here, so LruCache counts each entry as 1 and this limit is a
                // number of entries, 5,242,880.
                unitInstanceIdCacheValue = LruCache(5 * 1024 * 1024)
            }
            return unitInstanceIdCacheValue
        }

    /**
     * ignoreUnknownKeys lets payloads carry fields the target class lacks, and isLenient accepts
     * unquoted keys and string values.
     */
    val json: Json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

    var clientId: String = ""
        set(value) {
            field = value ?: ""
        }

    var defaultUserAgent: String = ""
        private set

    // ATSSP Settings
    var ATSSPDomain: String = ""
        private set
    var ATSSPPathFetchAd: String = ""
        private set
    var ATSSPEIDsAPIDomain: String = ""
        private set
    var ATSSPPathEIDsAPIGenerate: String = ""
        private set
    var ATSSPPathEIDsAPIRefresh: String = ""
        private set

    // ATTracker Settings
    var ATTrackerDomain: String = ""
        private set
    var ATTrackerPathReport: String = ""
        private set

    /**
     * A null argument keeps the current value, so a caller can change one endpoint alone;
     * updateSettings(aTTrackerDomain = "d") changes only ATTrackerDomain.
     */
    fun updateSettings(
        aTSSPDomain: String? = null,
        aTSSPPathFetchAd: String? = null,
        aTSSPEIDsAPIDomain: String? = null,
        aTSSPPathEIDsAPIGenerate: String? = null,
        aTSSPPathEIDsAPIRefresh: String? = null,
        aTTrackerDomain: String? = null,
        aTTrackerPathReport: String? = null

    ) {
        aTSSPDomain?.let { ATSSPDomain = it }
        aTSSPPathFetchAd?.let { ATSSPPathFetchAd = it }
        aTSSPEIDsAPIDomain?.let { ATSSPEIDsAPIDomain = it }
        aTSSPPathEIDsAPIGenerate?.let { ATSSPPathEIDsAPIGenerate = it }
        aTSSPPathEIDsAPIRefresh?.let { ATSSPPathEIDsAPIRefresh = it }
        aTTrackerDomain?.let { ATTrackerDomain = it }
        aTTrackerPathReport?.let { ATTrackerPathReport = it }
    }

    /**
     * Returns null when context is null, because the drawable needs the context's resources.
     */
    fun getBitmapDrawable(context: Context?, bitmap: Bitmap): Drawable? {
        return context?.let { BitmapDrawable(it.resources, bitmap) }
    }

    fun initImageCache(context: Context) {
        val cacheSize = context.memoryCacheSizeBytes()
        imageCache =
            object : LruCache<String, Bitmap>(cacheSize) {
                override fun sizeOf(
                    key: String,
                    value: Bitmap,
                ): Int {
                    // Entry size is the bitmap's pixel bytes, which are weighed against cacheSize;
                    // a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts 400 * 100 =
                    // 40,000.
                    return value.rowBytes * value.height
                }
            }
    }

    fun initUnitInstanceIdCache(context: Context) {
        val cacheSize = context.memoryCacheSizeBytes()
        // Replaces any earlier cache, the fallback included, so its entries are dropped; with the
        // default sizeOf the limit counts entries.
        unitInstanceIdCacheValue = LruCache(cacheSize)
    }

    fun openBrowser(
        context: Context,
        url: String,
    ) {
        try {
            @Suppress("DEPRECATION")
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                    // Activity.
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // If Chrome is absent, startActivity throws, and the catch block retries with
                    // no component so the system picks a handler. If none exists, nothing opens.
                    it.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main")
                }
            context.startActivity(intent)
        } catch (exception: Exception) {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            try {
                context.startActivity(intent)
            } catch (notFound: ActivityNotFoundException) {
            }
        }
    }

    fun setDefaultUserAgent(context: Context) {
        // Stores the user agent string the system WebView reports for this device.
        this.defaultUserAgent = WebSettings.getDefaultUserAgent(context.applicationContext)
    }

    fun setImageCache(
        urlKey: String,
        bitmap: Bitmap,
    ) {
        // Throws UninitializedPropertyAccessException if initImageCache has not run yet.
        imageCache.put(urlKey, bitmap)
    }

    /**
     * Key and value are the same id, so the cache acts as a bounded set of recently seen ids.
     */
    fun setUnitInstanceIdCache(unitInstanceId: String) {
        // This goes through unitInstanceIdCache, so the fallback cache is created if needed.
        unitInstanceIdCache.put(unitInstanceId, unitInstanceId)
    }
}
