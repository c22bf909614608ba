/*
 * Entry point of an ad SDK: a singleton that builds its network stack on first use and then runs a
 * one-time setup. Loading the object runs the init block, which wires two Retrofit services into a
 * repository and a TrekAdController before any public call. initialize() stores endpoint settings
 * and the client id, starts OM and the device, cache, user, app and EIDs helpers in order, and
 * then hands a request template to the controller. A non-empty client id marks setup as done, so
 * later calls skip the whole setup and only fire the listener.
 */
package com.dalvovel.net.trek

import android.content.Context
import android.os.Build
import android.util.Log
import com.dalvovel.net.dto.TrekJsonObject
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.request.Payload
import com.dalvovel.net.model.repository.trek.TrekRepository
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.trek.TrekService
import com.dalvovel.net.trek.ads.controller.trek.TrekAdController
import com.dalvovel.net.trek.om.TrekOmLauncher
import com.dalvovel.net.utils.AppInfoUtils
import com.dalvovel.net.utils.DeviceUtils
import com.dalvovel.net.utils.EidsUtils
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import com.dalvovel.net.utils.UserInfoUtils
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import com.iab.omid.library.aotternet.Omid
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object TrekAds {
    private val TAG: String = TrekAds::class.java.simpleName
    internal var applicationContext: Context? = null

    /**
     * Assigned only by initTrekController(), which the init block runs when the object loads, so
     * it is set before initialize() can use it.
     */
    internal lateinit var trekAdController: TrekAdController

    init {
        initTrekController()
    }

    private fun initTrekController() {
        val trekService = Retrofit.Builder()
            .baseUrl("https://ads.example")
            .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TrekService::class.java)
        // Unlike trekService, this one is built without the OkHttp client from RetrofitBuilder, so
        // it lacks that client's logging interceptor.
        val testTrekService = Retrofit.Builder()
            .baseUrl("https://ads.example")
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TrekService::class.java)
        val trekRepository = TrekRepository(trekService, testTrekService)
        trekAdController = TrekAdController(trekRepository)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun initialize(
        context: Context,
        clientId: String,
        OnInitializationCompleteListener: OnInitializationCompleteListener
    ) {
        // Java-facing overload: passes an empty string for each of the seven endpoint settings,
        // the same as the Kotlin defaults.
        initialize(context, clientId, OnInitializationCompleteListener, "", "", "", "", "", "", "")
    }

    @Throws(Exception::class)
    fun initialize(
        context: Context,
        clientId: String,
        OnInitializationCompleteListener: OnInitializationCompleteListener,
        ATSSPDomain: String = "",
        ATSSPPathFetchAd: String = "",
        ATSSPEIDsAPIDomain: String = "",
        ATSSPPathEIDsAPIGenerate: String = "",
        ATSSPPathEIDsAPIRefresh: String = "",
        ATTrackerDomain: String = "",
        ATTrackerPathReport: String = ""
    ) {
        try {
            // no need to init again
            if (TrekSdkSettingsUtils.clientId.isNotEmpty()) {
                TrekSdkSettingsUtils.clientId = clientId
                OnInitializationCompleteListener.onInitializationComplete()
                return
            }

            // The application context is kept rather than the caller's context, so a stored
            // reference does not depend on which Activity or Service made the call.
            val applicationContext = context.applicationContext
            TrekSdkSettingsUtils.updateSettings(ATSSPDomain,ATSSPPathFetchAd,ATSSPEIDsAPIDomain,ATSSPPathEIDsAPIGenerate,ATSSPPathEIDsAPIRefresh,ATTrackerDomain,ATTrackerPathReport)

            // Set before the rest of the setup, so a failure below leaves it non-empty, and the
            // catch block has to clear it.
            TrekSdkSettingsUtils.clientId = clientId

            // Activate OM
            TrekOmLauncher.activateOm(applicationContext)
            // Setup device info
            DeviceUtils.setDevice(applicationContext)
            // These helpers all take the application context and run before AdBo is built, because
            // DeviceUtils.device and getUserInfo() are read straight into the request.
            TrekSdkSettingsUtils.initImageCache(applicationContext)
            TrekSdkSettingsUtils.initUnitInstanceIdCache(applicationContext)
            TrekSdkSettingsUtils.setDefaultUserAgent(applicationContext)
            UserInfoUtils.init(applicationContext)
            AppInfoUtils.init(applicationContext)
            EidsUtils.init(applicationContext)
            // The endpoint fields are read back from TrekSdkSettingsUtils after updateSettings(),
            // not taken from the raw arguments. The version string and code match the values that
            // printInitializedLog() prints.
            val adBo = AdBo(
                DeviceUtils.device,
                UserInfoUtils.getUserInfo(),
                "android_5.0.8",
                Integer.parseInt("43"),
                "",
                0,
                "",
                Payload("", "", "", TrekJsonObject()),
                TrekSdkSettingsUtils.ATSSPDomain,
                TrekSdkSettingsUtils.ATSSPPathFetchAd,
                TrekSdkSettingsUtils.ATSSPEIDsAPIDomain,
                TrekSdkSettingsUtils.ATSSPPathEIDsAPIGenerate,
                TrekSdkSettingsUtils.ATSSPPathEIDsAPIRefresh,
                TrekSdkSettingsUtils.ATTrackerDomain,
                TrekSdkSettingsUtils.ATTrackerPathReport
            )
            trekAdController.init(adBo)
            // Stored only after trekAdController.init() returns, so a non-null value shows that a
            // full setup has finished once.
            this.applicationContext = applicationContext
            // Runs after applicationContext is stored, so getApplicationContext() is set inside
            // the callback.
            OnInitializationCompleteListener.onInitializationComplete()

            printInitializedLog()
        } catch (e: Exception) {
            // A failed first setup leaves clientId empty so the next call retries the full setup.
            if (this.applicationContext == null) TrekSdkSettingsUtils.clientId = ""
            // Only the text of the original exception is kept; the original exception is not
            // attached as the cause.
            throw Exception(e.toString())
        }
    }

    private fun printInitializedLog() {
        Log.i(
            TAG,
            ("[TrekSdk]\n" +
                    "========================================\n" +
                    "=====Trek SDK=====\n" +

                    "===SDK Versions===\n" +
                    "Trek SDK Version: 5.0.8\n" +
                    "Trek SDK Version Code: 43\n" +
                    "OM SDK Version: " + Omid.getVersion() + "\n" +
                    "ExoPlayer SDK Version: 1.8.0\n" +

                    "===Trek SDK Settings===\n" +
                    "Client ID: " + TrekSdkSettingsUtils.clientId + "\n" +

                    "===Device Info===\n" +
                    "OS Version: " + DeviceUtils.device.osVersion + "\n" +
                    "API Level: " + DeviceUtils.device.SDK_INT + "\n" +
                    "Build ID: " + Build.ID + "\n" +
                    "GAID: " + DeviceUtils.device.adID + "\n" +
                    "Device ID: " + DeviceUtils.device.deviceID + "\n" +
                    "Device Brand: " + DeviceUtils.device.deviceBrand + "\n" +
                    "Device Model: " + DeviceUtils.device.deviceModel + "\n" +
                    "Network Cond: " + DeviceUtils.device.networkCond + "\n" +
                    "Locale: " + Locale.getDefault() + "\n" +
                    "========================================\n")
        )
    }

    /**
     * Returns the same literal that is sent in AdBo and printed in the init log.
     */
    fun getSdkVersion(): String {
        return "5.0.8"
    }

    /**
     * Returns null until the first initialize() gets past the controller setup.
     */
    fun getApplicationContext(): Context? {
        return applicationContext
    }

    /**
     * Called on the thread that calls initialize(), both after a full setup and on a repeat call.
     */
    interface OnInitializationCompleteListener {
        fun onInitializationComplete()
    }
}
