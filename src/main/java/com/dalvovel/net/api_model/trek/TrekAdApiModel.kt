/*
 * Runs ad-network calls from a repository in coroutines on the main dispatcher, moving each
 * request to the IO dispatcher and resuming on the main thread to deliver results. Ad requests
 * report to OnTrekAdApiListener as Resource values, with error bodies decoded into Errors using
 * the shared JSON settings. The script fetch reports to OnOmJsListener, while click and impression
 * calls only log. A result that arrives while no listener is set is dropped, and coroutines
 * launched after destroy are cancelled at once.
 */
package com.dalvovel.net.api_model.trek

import android.content.Context
import android.util.Log
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.Errors
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.model.trek.repository.TrekRepository
import com.dalvovel.net.network.Resource
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class TrekAdApiModel(context: Context) {

    private val TAG = TrekAdApiModel::class.java.simpleName

    /**
     * Main.immediate runs a launched block right away when already on the main thread, and
     * SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()) }
    private val trekRepository: TrekRepository by lazy { TrekRepository(context) }

    /**
     * Each setter replaces the previous listener, so only one of each kind is ever notified.
     */
    private var onTrekAdApiListener: OnTrekAdApiListener? = null
    private var onOmJsListener: OnOmJsListener? = null

    /**
     * Cancelling the scope stops every in-flight request but leaves the listeners in place.
     */
    fun destroy() {
        this.scope.cancel()
    }

    /*
    Ad
     */

    fun postAd(adBo: AdBo): Job {
        return scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { trekRepository.postAd(adBo) }

                // If both the body and the error body are null, the listener is not called at all.
                if (response.body() != null) {
                    onTrekAdApiListener?.onTrekAd(Resource.success(response.body()!!.success))
                } else if (response.errorBody() != null) {
                    val trekSdkSettingsJSON = TrekSdkSettingsUtils.json
                    val errorBody = response.errorBody()!!.string()
                    val errors = trekSdkSettingsJSON.decodeFromString<Errors>(errorBody)

                    // Only the first error message is reported; an empty errors list throws, and
                    // the catch below reports that exception text instead.
                    onTrekAdApiListener?.onTrekAd(Resource.error(errors.errors[0].message, null))
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                onTrekAdApiListener?.onTrekAd(Resource.error(e.toString(), null))
            }
        }
    }

    // Requests ads one at a time, recursing until maxNumberOfAds reaches zero, then reports the collected results.
    fun postAds(adBo: AdBo, maxNumberOfAds: Int, trekNativeAds: MutableList<TrekNativeAd> = mutableListOf(), errorMessages: MutableList<String> = mutableListOf()) {
        // Each step launches a fresh coroutine instead of looping, and all steps share the same
        // two lists. For example, with maxNumberOfAds = 3, if the first request succeeds, the
        // second returns an error body and the third throws, the call at zero receives one ad and
        // two messages.
        scope.launch {
            if (maxNumberOfAds == 0) {
                // One or more ads count as success and any collected errors are discarded; the
                // error list can be empty if every failure lacked an error body.
                if (trekNativeAds.isNotEmpty()) {
                    onTrekAdApiListener?.onTrekAds(Resource.success(trekNativeAds))
                } else {
                    onTrekAdApiListener?.onTrekAds(Resource.errors(errorMessages, null))
                }
            } else {
                try {
                    val response = withContext(Dispatchers.IO) { trekRepository.postAd(adBo) }

                    if (response.body() != null) {
                        trekNativeAds.add(response.body()!!.success)
                        postAds(adBo, maxNumberOfAds - 1, trekNativeAds, errorMessages)
                    } else {
                        // A failure without an error body records nothing, but it still uses up
                        // one of the attempts.
                        if (response.errorBody() != null) {
                            val trekSdkSettingsJSON = TrekSdkSettingsUtils.json
                            val errorBody = response.errorBody()!!.string()
                            val errors = trekSdkSettingsJSON.decodeFromString<Errors>(errorBody)
                            errorMessages.add(errors.errors[0].message)
                        }
                        postAds(adBo, maxNumberOfAds - 1, trekNativeAds, errorMessages)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    errorMessages.add(e.toString())
                    postAds(adBo, maxNumberOfAds - 1, trekNativeAds, errorMessages)
                }
            }
        }
    }

    /*
    Click event
     */

    fun getClickEvent(url: String): Job {
        // The returned Job lets the caller wait for or cancel the call; the outcome is only
        // logged.
        return scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { trekRepository.getClickEvent(url) }

                if (response.body() != null) {
                    Log.i(TAG, "Sent click event success.")
                } else {
                    Log.i(TAG, "Sent click event error.")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /*
    Third party click event
     */

    fun getThirdPartyClickEvent(url: String): Job {
        // Same logging-only pattern as getClickEvent, using the third-party endpoint.
        return scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { trekRepository.getThirdPartyClickEvent(url) }

                if (response.body() != null) {
                    Log.i(TAG, "Sent third party click event success.")
                } else {
                    Log.i(TAG, "Sent third party click event error.")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /*
    Impression event
     */

    fun getImpressionEvent(url: String): Job {
        return scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { trekRepository.getImpressionEvent(url) }

                if (response.body() != null) {
                    Log.i(TAG, "Sent impression event success.")
                } else {
                    Log.i(TAG, "Sent impression event error.")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /*
    Third party impression event
     */

    fun getThirdPartyImpressionEvent(url: String): Job {
        // Same logging-only pattern as getImpressionEvent; exceptions are logged and swallowed.
        return scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { trekRepository.getThirdPartyImpressionEvent(url) }

                if (response.body() != null) {
                    Log.i(TAG, "Sent third party impression event success.")
                } else {
                    Log.i(TAG, "Sent third party impression event error.")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /*
    Omsdk.js
     */

    fun getOmJS(): Job {
        return scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { trekRepository.getOmJs() }

                // A null body produces no callback, while any exception sends an empty string
                // instead.
                if (response.body() != null) {
                    val omJs = response.body()!!.string()
                    onOmJsListener?.onOmJs(omJs)
                }
            } catch (e: Exception) {
                onOmJsListener?.onOmJs("")
            }
        }
    }

    /*
    Set up callback
     */

    fun setOnTrekAdApiListener(onTrekAdApiListener: OnTrekAdApiListener) {
        this.onTrekAdApiListener = onTrekAdApiListener
    }

    fun setOnOmJsListener(onOmJsListener: OnOmJsListener) {
        this.onOmJsListener = onOmJsListener
    }

    /**
     * The default empty bodies let a listener override only the callback it needs.
     */
    interface OnTrekAdApiListener {
        fun onTrekAd(resource: Resource<TrekNativeAd>) {}
        fun onTrekAds(resource: Resource<List<TrekNativeAd>>) {}
    }

    interface OnOmJsListener {
        /**
         * This method has no default body, so every implementation must handle the script text,
         * including the empty string sent on failure.
         */
        fun onOmJs(omJs: String)
    }

}
