/*
 * Obtains a UID2 identity for the current user and hands it to the UID2Manager singleton. init
 * builds a Retrofit-backed Uid2Controller from the manifest metadata, then asks for an identity
 * only when the manager has no advertising token. handleUid2Identity sends the stored email or
 * phone value, with its hash type, to the controller. The shared listener turns the result into a
 * UID2Identity or logs the error. The isLoading flag stops a second request from starting while
 * one is pending.
 */
package com.dalvovel.net.utils

import android.content.Context
import android.util.Log

import com.dalvovel.net.dto.trek.response.Uid2Identity
import com.dalvovel.net.extension.metadata
import com.dalvovel.net.model.repository.uid2.Uid2Repository
import com.dalvovel.net.network.Resource
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.uid2.Uid2Service
import com.dalvovel.net.trek.ads.controller.trek.Uid2Controller
import com.dalvovel.net.trek.sealed.HashType
import com.uid2.UID2Manager
import com.uid2.data.UID2Identity

import okhttp3.MediaType.Companion.toMediaType

import retrofit2.Retrofit

import retrofit2.converter.kotlinx.serialization.asConverterFactory

object Uid2Utils {
    private val TAG = Uid2Utils::class.java.simpleName
    private const val SOURCE = "uidapi.com"
    private const val DEV_UID2_URL_KEY = "dev_uid2_api_url"
    private const val UID2_PATH = "generate"
    private const val DEV_UID2_PATH = "generate-integ"
    /**
     * These three lateinit fields are set only in handleUid2ControllerUrl, so calling
     * handleUid2Identity before init throws UninitializedPropertyAccessException.
     */
    private lateinit var path: String
    private lateinit var apiUrl: String
    private lateinit var uid2Controller: Uid2Controller

    val source: String
        get() = SOURCE

    /**
     * Set before a request and cleared on Success, on Error, or when neither email nor phone is
     * present; other Resource states leave it set.
     */
    private var isLoading = false

    private fun handleUid2ControllerUrl(context: Context) {
        // A custom API URL in the manifest metadata switches to the integration path
        context.metadata?.getString(DEV_UID2_URL_KEY, "https://uid2-api.example")?.let {
            apiUrl = it
            // If metadata exists but lacks the key, the default URL comes back and "generate" is
            // used; any other configured string selects "generate-integ".
            path = when (it) {
                "https://uid2-api.example" -> UID2_PATH
                else -> DEV_UID2_PATH
            }
        } ?: run {
            // Reached only when context.metadata is null.
            apiUrl = "https://uid2-api.example"
            path = UID2_PATH
        }
        val contentType = "application/json".toMediaType()
        // A new service is built on every call, using the SDK's shared Json instance as the
        // converter.
        val service = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(RetrofitBuilder.createOkHttpClient())
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory(contentType))
            .build()
            .create(Uid2Service::class.java)
        val uid2Repository = Uid2Repository(uid2Service = service)
        // Replaces any earlier controller, so the listener must be registered again on the new
        // one, which handleUid2Identity does.
        uid2Controller = Uid2Controller(uid2Repository)
    }

    private var onUid2Listener: Uid2Controller.OnUid2Listener = object : Uid2Controller.OnUid2Listener {
        override fun onGetUid2IdentityCompleted(resource: Resource<Uid2Identity>) {
            when (resource) {
                is Resource.Success -> {
                    // Missing fields fall back to empty strings or 0L, so a Success with null data
                    // still sets an identity, with blank tokens.
                    val advertisingToken = resource.data?.advertisingToken ?: ""
                    val refreshToken = resource.data?.refreshToken ?: ""
                    val identityExpires = resource.data?.identityExpires ?: 0L
                    val refreshFrom = resource.data?.refreshFrom ?: 0L
                    val refreshExpires = resource.data?.refreshExpires ?: 0L
                    val refreshResponseKey = resource.data?.refreshResponseKey ?: ""

                    UID2Manager.getInstance().setIdentity(
                        UID2Identity(
                            advertisingToken,
                            refreshToken,
                            identityExpires,
                            refreshFrom,
                            refreshExpires,
                            refreshResponseKey
                        )
                    )
                    isLoading = false
                }

                is Resource.Error -> {
                    isLoading = false
                    // isLoading is cleared before this early return, so an Error without a message
                    // still allows the next request; it just logs nothing.
                    val errorMessage = resource.errorMessage ?: return
                    Log.e(TAG, "Error loading Identity: $errorMessage")
                }

                else -> {}
            }
        }
    }

    fun handleUid2Identity() {
        // Both values empty means there is nothing to send, and isLoading stays untouched.
        if (UserInfoUtils.getUserInfo().email.isEmpty() && UserInfoUtils.getUserInfo().phone.isEmpty()) {
            Log.d(TAG, "hash value is empty")
            return
        }
        if (isLoading) return
        isLoading = true
        // Registered on every call because init may have rebuilt the controller since the last
        // request.
        uid2Controller.setOnUid2Listener(onUid2Listener)

        val userInfo = UserInfoUtils.getUserInfo()
        when {
            // Email takes priority: if both email and phone are set, only the email is sent, with
            // the HASH_EMAIL type.
            userInfo.email.isNotEmpty() -> {
                // UserInfoUtils holds the email only as its SHA-256 hash.
                val hashedEmail = HashType.HASH_EMAIL.type
                uid2Controller.getUid2Identity(path = path, hashValue = userInfo.email, hashType = hashedEmail)
            }

            userInfo.phone.isNotEmpty() -> {
                val hashedPhone = HashType.HASH_PHONE.type
                uid2Controller.getUid2Identity(path = path, hashValue = userInfo.phone, hashType = hashedPhone)
            }

            else -> isLoading = false
        }
    }

    fun init(context: Context) {
        // Must run first so that path and uid2Controller exist before handleUid2Identity reads
        // them.
        handleUid2ControllerUrl(context)
        // Requests a new identity only when getAdvertisingToken() returns null or empty.
        if (UID2Manager.getInstance().getAdvertisingToken().isNullOrEmpty()) handleUid2Identity()
    }
}
