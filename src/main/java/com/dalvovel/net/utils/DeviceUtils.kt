/*
 * Gathers device facts into one shared Device snapshot held by this singleton. setDevice builds
 * the snapshot from the ad id, app version, build fields, Android ID, network type and operator.
 * getAdId starts a background IO coroutine that fetches the advertising id, saves it to
 * preferences and writes it into whichever Device _device holds when the coroutine finishes. It
 * returns the value preferences held at call time, so an early call may return an older or empty
 * id. The helper methods catch exceptions and return "" or "UNKNOWN" instead of throwing.
 */
package com.dalvovel.net.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import com.dalvovel.net.dto.Device
import com.dalvovel.net.extension.getVersionName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DeviceUtils {
    private val TAG: String = DeviceUtils::class.java.simpleName

    /**
     * setDevice replaces this object as a whole, while the ad-id coroutine changes its adID field
     * in place.
     */
    private var _device: Device = Device()
    val device: Device get() = _device

    fun getAdId(context: Context): String {
        // The launch is not awaited, so the read below usually runs before this block has stored
        // the new id.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                PreferencesDataStoreUtils.setAdId(
                    context,
                    AdvertisingIdClientUtils.getAdvertisingIdInfoCase1(context.applicationContext)
                )

                // Set adId to device
                _device.adID =
                    PreferencesDataStoreUtils.getAdId(context)

                Log.i("getAdId", "adId : " + _device.adID)
            } catch (e: Exception) {
                Log.e("getAdId", e.toString())
            }
        }

        // Returns the id saved by an earlier run, or "" if none has been saved yet.
        val adId = PreferencesDataStoreUtils.getAdId(context)
        return if (adId != "") adId
        else ""
    }

    fun getDeviceId(context: Context): String {
        return try {
            // Any exception from the content resolver lookup yields "".
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns "WIFI", a generation label for mobile networks, or "UNKNOWN" when no network is
     * connected, the type is something else, or anything throws.
     */
    fun getDeviceNetworkCondition(context: Context): String {
        try {
            val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE)
            if (cm is ConnectivityManager) {
                // Use the first connected network
                val allNetworkInfo = cm.allNetworkInfo
                var activeNetworkInfo: NetworkInfo? = null
                // Takes the first connected entry in the order allNetworkInfo returns them.
                for (networkInfo in allNetworkInfo) {
                    if (networkInfo.isConnected) {
                        activeNetworkInfo = networkInfo
                        break
                    }
                }
                if (activeNetworkInfo != null) {
                    return when (activeNetworkInfo.type) {
                        ConnectivityManager.TYPE_WIFI -> {
                            "WIFI"
                        }
                        ConnectivityManager.TYPE_MOBILE -> {
                            val subType: Int = activeNetworkInfo.subtype
                            // For example, a subtype of NETWORK_TYPE_LTE gives "4G", and any
                            // subtype missing from the map gives "UNKNOWN".
                            networkTypeMap[subType] ?: "UNKNOWN"
                        }
                        else -> {
                            "UNKNOWN"
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return "UNKNOWN"
    }

    /**
     * Maps mobile subtypes to generation labels for the lookup above.
     */
    private val networkTypeMap: Map<Int, String> = mapOf(
        TelephonyManager.NETWORK_TYPE_GPRS to      "2G",
        TelephonyManager.NETWORK_TYPE_EDGE to      "2G",
        TelephonyManager.NETWORK_TYPE_CDMA to      "2G",
        TelephonyManager.NETWORK_TYPE_IDEN to      "2G",
        TelephonyManager.NETWORK_TYPE_UMTS to      "3G",
        TelephonyManager.NETWORK_TYPE_EVDO_0 to    "3G",
        TelephonyManager.NETWORK_TYPE_EVDO_A to    "3G",
        TelephonyManager.NETWORK_TYPE_HSDPA to     "3G",
        TelephonyManager.NETWORK_TYPE_HSUPA to     "3G",
        TelephonyManager.NETWORK_TYPE_HSPA to      "3G",
        TelephonyManager.NETWORK_TYPE_EVDO_B to    "3G",
        TelephonyManager.NETWORK_TYPE_EHRPD to     "3G",
        TelephonyManager.NETWORK_TYPE_TD_SCDMA to  "3G",
        TelephonyManager.NETWORK_TYPE_LTE to       "4G",
        TelephonyManager.NETWORK_TYPE_NR to        "5G"
    )

    fun getDeviceOperator(context: Context): String {
        // A failed cast or any other exception yields "".
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager
                    ).networkOperator
        } catch (e: Exception) {
            ""
        }
    }

    fun setDevice(context: Context) {
        // The arguments are positional, so their order must match the Device constructor.
        _device = Device(
            getAdId(context),
            context.getVersionName(),
            Build.MANUFACTURER,
            getDeviceId(context),
            Build.MODEL,
            getDeviceNetworkCondition(context),
            getDeviceOperator(context),
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT
        )
    }
}
