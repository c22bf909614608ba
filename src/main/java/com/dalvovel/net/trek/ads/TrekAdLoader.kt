/*
 * Loads native ads for one placement. The Builder creates its own Retrofit services and ad
 * controller, registers a result callback on that controller, and build pushes the native options
 * to it. loadAd and loadAds check that the SDK has a client id and refresh the user's EIDs. They
 * then build an AdBo from global device and user state plus the request, and post it. Results come
 * back through the controller callback, not as return values, and are passed on to the app's
 * TrekAdListener.
 */
package com.dalvovel.net.trek.ads

import android.content.Context
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.request.Payload
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.model.repository.trek.TrekRepository
import com.dalvovel.net.network.Resource
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.trek.TrekService
import com.dalvovel.net.trek.ads.controller.trek.TrekAdController
import com.dalvovel.net.utils.DeviceUtils
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import com.dalvovel.net.utils.UserInfoUtils
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Holds the builder, so loaders built from one builder share its controller, listener and place
 * uid.
 */
class TrekAdLoader(private val build: Builder) {

    /**
     * Only the client id is checked, so this passes once TrekAds.initialize has stored one.
     */
    private fun checkClientId() {
        if (TrekSdkSettingsUtils.clientId.isEmpty()) {
            throw IllegalArgumentException("The Trek SDK was initialized incorrectly.")
        }
    }

    /**
     * The named arguments leave AdBo's endpoint domain and path parameters at their defaults,
     * unlike the init request in TrekAds, which fills them from settings.
     */
    private fun getAdBo(trekAdRequest: TrekAdRequest): AdBo {
        return AdBo(
            device = DeviceUtils.device,
            user = UserInfoUtils.getUserInfo(),
            sdkVersion = "android_5.0.8",
            sdkVersionCode = "43".toInt(),
            mediationVersion = trekAdRequest.getMediationVersion(),
            mediationVersionCode = trekAdRequest.getMediationVersionCode(),
            placeUid = build.placeUid,
            payload = Payload(
                category = trekAdRequest.getCategory(),
                contentUrl = trekAdRequest.getContentUrl(),
                contentTitle = trekAdRequest.getContentTitle(),
                meta = trekAdRequest.getMeta()
            )
        )
    }

    /**
     * Runs before each AdBo is built, so any user state it updates is in place when getUserInfo is
     * read.
     */
    private fun updateUserEids() {
        UserInfoUtils.setUserEidsItemList()
    }

    /**
     * Throws IllegalArgumentException when no client id is stored. Results are delivered through
     * the callback registered by the Builder, not returned.
     */
    fun loadAd(trekAdRequest: TrekAdRequest) {
        checkClientId()
        updateUserEids()
        build.trekAdController.postAd(getAdBo(trekAdRequest))
    }

    /**
     * maxNumberOfAds is passed to the controller as given. Results for the batch come through
     * onTrekAds.
     */
    fun loadAds(trekAdRequest: TrekAdRequest, maxNumberOfAds: Int) {
        checkClientId()
        updateUserEids()
        build.trekAdController.postAds(getAdBo(trekAdRequest), maxNumberOfAds)
    }

    /**
     * The controller is built and the callback registered during construction, so the controller
     * exists before any with- call.
     */
    class Builder(private val context: Context, placeUid: String) {

        internal var placeUid: String = placeUid

        private var trekAdListener: TrekAdListener? = null
        private var nativeAdOptions: NativeAdOptions? = null

        internal lateinit var trekAdController: TrekAdController

        init {
            initTrekController()
            initTrekAdListener()
        }

        /**
         * The callback reads trekAdListener when a result arrives, not when it is registered. A
         * listener set later with withAdListener therefore still gets results.
         */
        private fun initTrekAdListener() {
            trekAdController.setOnTrekAdListener(object : TrekAdController.OnTrekAdListener {
                override fun onTrekAd(resource: Resource<TrekNativeAd>) {
                    when(resource) {
                        is Resource.Success -> {
                            // A Success with null data, or an Error with a null message, reaches
                            // no listener method. Each delivered ad carries the same listener and
                            // controller the loader uses.
                            resource.data?.let { trekNativeAd ->
                                trekNativeAd.trekAdListener = trekAdListener
                                trekNativeAd.trekAdController = trekAdController
                                trekAdListener?.onAdLoaded(trekNativeAd)
                            }
                        }
                        is Resource.Error -> {
                            resource.errorMessage?.let { errorMessage ->
                                trekAdListener?.onAdFailedToLoad(errorMessage)
                            }
                        }
                    }

                }

                // Successes take priority over errors. For example, with three results (one ad and
                // two errors), onAdsLoaded gets the one ad and the two messages are dropped.
                // onAdsFailedToLoad runs only when no ad came back, and an empty list calls
                // nothing.
                override fun onTrekAds(resources: List<Resource<TrekNativeAd>>) {
                    if (resources.isNotEmpty()) {
                        val trekNativeAds = mutableListOf<TrekNativeAd>()
                        resources.forEach { resource ->
                            resource.data?.let {
                                trekNativeAds.add(it)
                            }
                        }

                        val errorMessages = mutableListOf<String>()
                        resources.forEach { resource ->
                            resource.errorMessage.let {
                                it?.let { msg -> errorMessages.add(msg) }
                            }
                        }

                        if (trekNativeAds.isNotEmpty()) {
                            trekNativeAds.forEach {
                                it.trekAdListener = trekAdListener
                                it.trekAdController = trekAdController
                            }
                            trekAdListener?.onAdsLoaded(trekNativeAds)
                        } else if (errorMessages.isNotEmpty()) {
                            trekAdListener?.onAdsFailedToLoad(errorMessages)
                        }
                    }
                }

            })
        }

        /**
         * Same setup as in TrekAds: one service with the logging OkHttp client and one with
         * Retrofit's default client, both passed to a new repository. Each Builder therefore gets
         * a separate controller.
         */
        private fun initTrekController() {
            val trekService = Retrofit.Builder()
                .baseUrl("https://ads.example")
                .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
            val testTrekService =
                Retrofit.Builder()
                    .baseUrl("https://ads.example")
                    .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                    .build()
                    .create(TrekService::class.java)
            val trekRepository = TrekRepository(trekService, testTrekService)
            trekAdController = TrekAdController(trekRepository)
        }

        fun withAdListener(
            trekAdListener: TrekAdListener?
        ) = apply {
            this.trekAdListener = trekAdListener
        }

        /**
         * Only stored here; the options reach the controller when build runs.
         */
        fun withNativeAdOptions(build: NativeAdOptions) = apply {
            this.nativeAdOptions = build
        }

        /**
         * Each call pushes the current options, possibly null, to the shared controller. Building
         * again therefore changes the options for every loader made from this builder.
         */
        fun build(): TrekAdLoader {
            val trekAdLoader = TrekAdLoader(this)
            trekAdController.setNativeAdOptions(nativeAdOptions)
            return trekAdLoader
        }

    }

}
