/*
 * Holds an FCM device registration that Gson writes to and reads from JSON, with @Keep preserving
 * the class for reflection. It converts to the service's registration data and can be compared
 * with it field by field, treating tags as a set.
 */
package mong.moptt

import androidx.annotation.Keep
import com.google.gson.Gson
import app.ansi.AppLog
import mong.moptt.service.FcmDeviceRegistrationData

@Keep
data class FcmInstallationStorage(
    val token: String,
    val platform: String,
    val tags: Set<String>,
    val appVersion: String?,
    val userId: String?,
) {
    companion object {
        fun fromRequest(
            requestToken: String,
            requestPlatform: String,
            appVersion: String?,
            tags: Array<out String>?,
            userId: String?,
        ): FcmInstallationStorage {
            // Null tags become an empty set, and duplicate tags collapse into one entry.
            return FcmInstallationStorage(requestToken, requestPlatform, (tags ?: emptyArray()).toSet(), appVersion, userId)
        }

        fun fromJson(json: String): FcmInstallationStorage? {
            return try {
                Gson().fromJson(json, FcmInstallationStorage::class.java)
            } catch (ex: Exception) {
                AppLog.d(ex, "Failed to parse FCM installation from JSON")
                null
            }
        }

    }
    /**
     * userId is left out of the comparison, and tags are compared as sets, so order and duplicates
     * in the API array do not matter.
     */
    fun isEqualToApiData(apiData: FcmDeviceRegistrationData): Boolean {
        return token == apiData.token
            && platform == apiData.platform
            && tags == apiData.tags.toSet()
            && appVersion == apiData.appVersion
    }
    /**
     * userId is not carried into the API data.
     */
    fun toApiData(): FcmDeviceRegistrationData {
        return FcmDeviceRegistrationData(
            token = token,
            platform = platform,
            tags = tags.toTypedArray(),
            appVersion = appVersion,
        )
    }

    fun toJson(): String {
        val json = Gson().toJson(this)
        return json
    }
}
