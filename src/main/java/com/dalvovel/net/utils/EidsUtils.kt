/*
 * Keeps an in-memory map of user EIDs keyed by eidType, loads it from preferences storage, asks a
 * controller to generate or refresh entries, and writes the map back after each response. init
 * must run first: it builds the controller once, then on the IO scope loads stored entries and
 * requests generation. Until the controller exists, generateEids and refreshEids do nothing.
 * getEidList is the read path: it drops entries past refreshTimeout, starts refreshes at most once
 * per second, and returns entries not past identityTimeout.
 */
package com.dalvovel.net.utils

import android.content.Context
import android.util.Log
import com.dalvovel.net.controller.eids.EidsController
import com.dalvovel.net.dto.eids.request.EidsGenerationRequestBody
import com.dalvovel.net.dto.eids.request.EidsRefreshRequestBody
import com.dalvovel.net.dto.eids.response.UserEids
import com.dalvovel.net.model.repository.eids.EidsRepository
import com.dalvovel.net.network.Resource
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.eids.EidsService
import com.dalvovel.net.trek.TrekAds
import com.dalvovel.net.trek.sealed.EidsRemoveByType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit

internal object EidsUtils {
    internal val TAG: String = EidsUtils::class.java.simpleName
    private const val AD_TYPE = "gaid"
    /**
     * Keyed by eidType, so a newer entry of the same type replaces the older one.
     */
    private val eidsHashMap = ConcurrentHashMap<String, UserEids>()
    private var eidsController: EidsController? = null
    /**
     * Starts at 0, so the first refresh sweep runs on the first call.
     */
    private var lastRefreshTimeStamp = 0L
    /**
     * getAndSet in init lets only the first call continue.
     */
    private val isInitialized = AtomicBoolean(false)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Serializes saves so that two writes to storage never interleave.
     */
    private val saveMutex = Mutex()

    private val onGenerateListener =
        object : EidsController.OnGenerateListener {
            override fun onGenerate(resource: Resource<ArrayList<UserEids>>) {
                // If data is null, no entry changes, but the whole map is still written back.
                resource.data?.forEach {
                    eidsHashMap[it.eidType] = it
                }

                saveUserEids()
            }
        }

    private val onRefreshListener =
        object : EidsController.OnRefreshListener {
            override fun onRefresh(resource: Resource<UserEids>) {
                // Unlike generation, nothing is saved when data is null.
                resource.data?.let {
                    eidsHashMap[it.eidType] = it
                    saveUserEids()
                }
            }
        }

    private fun checkEidsIfNeedRefresh(context: Context) {
        val now = System.currentTimeMillis()
        // Expired entries are removed on every call, before the throttle check. For example, with
        // a sweep at 1000 ms and a call at 1500 ms, removal runs but refresh is skipped because
        // 500 < 1000.
        updateEidsIfRefreshExpired()
        // Refresh at most once per second
        if (now - lastRefreshTimeStamp >= 1000) {
            lastRefreshTimeStamp = now
            eidsHashMap.values
                .filter { it.needRefresh(now) }
                .forEach { refreshEids(context, it) }
        }
    }

    /**
     * Does nothing until init has built the controller.
     */
    internal fun generateEids(context: Context) {
        val requestBody = getEidsGenerationRequestBody(context)
        eidsController?.generateEids(requestBody, onGenerateListener)
    }

    /**
     * Sends the eidType of each held entry, plus the current app, device and user details; an
     * empty email or phone is sent as null.
     */
    private fun getEidsGenerationRequestBody(context: Context) =
        EidsGenerationRequestBody(
            eidsHashMap.values
                .mapNotNull {
                    it.eidType
                }
                .toList(),
            AppInfoUtils.appId,
            AppInfoUtils.appVersion,
            TrekSdkSettingsUtils.defaultUserAgent,
            DeviceUtils.getAdId(context),
            AD_TYPE,
            UserInfoUtils.getUserInfo().email.ifEmpty { null },
            UserInfoUtils.getUserInfo().phone.ifEmpty { null },
            DeviceUtils.getDeviceId(context),
        )

    /**
     * Combines the entry's hashed identifiers, type and refresh token and key with the current
     * app, device and user details.
     */
    private fun getEidsRefreshRequestBody(
        context: Context,
        userEids: UserEids,
    ) = EidsRefreshRequestBody(
        AppInfoUtils.appId,
        AppInfoUtils.appVersion,
        TrekSdkSettingsUtils.defaultUserAgent,
        DeviceUtils.getAdId(context),
        AD_TYPE,
        userEids.hashedEmail,
        userEids.hashedPhone,
        UserInfoUtils.getUserInfo().email.ifEmpty { null },
        UserInfoUtils.getUserInfo().phone.ifEmpty { null },
        userEids.eidType,
        userEids.refreshToken,
        userEids.refreshKey,
    )

    /**
     * A failed read and a failed decode both give null, which initData treats as an empty list.
     */
    private suspend fun getLocalUserEids(context: Context): List<UserEids>? {
        val localUserEids =
            try {
                PreferencesDataStoreUtils.getHashEids(context)
            } catch (e: Exception) {
                return null
            }
        return try {
            localUserEids?.let { TrekSdkSettingsUtils.json.decodeFromString<List<UserEids>>(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Clearing first makes the load replace the map rather than merge into it. Stored entries
     * whose refreshTimeout(now) is already true are not restored.
     */
    internal suspend fun initData(context: Context) {
        eidsHashMap.clear()
        val userEids = (getLocalUserEids(context) ?: listOf())
        val now = System.currentTimeMillis()
        userEids.filter {
            !it.refreshTimeout(now)
        }.forEach { eidsHashMap[it.eidType] = it }
    }

    private fun initEidsController() {
        // Built once; later calls keep the existing controller.
        if (eidsController == null) {
            val eidsRepository =
                EidsRepository(
                    Retrofit
                        .Builder()
                        .baseUrl("https://eids.adservice.example")
                        .client(RetrofitBuilder.createEidsOkHttpClient(RetrofitBuilder.loggingInterceptor))
                        .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                        .build()
                        .create(EidsService::class.java),
                )
            eidsController =
                EidsController(
                    eidsRepository,
                )
        }
    }

    private fun refreshEids(
        context: Context,
        userEids: UserEids,
    ) {
        val requestBody = getEidsRefreshRequestBody(context, userEids)
        eidsController?.refreshEids(requestBody, onRefreshListener)
    }

    private fun saveUserEids() {
        // Snapshot taken on IO under a lock, so writes never overlap and the last one holds the
        // newest state. Skipped without an application context, and failures are only logged.
        TrekAds.getApplicationContext()?.let {
            ioScope.launch {
                try {
                    saveMutex.withLock {
                        // toList takes the values when the lock is held, so the write that runs
                        // last stores the map as it was at that moment.
                        val eidString = Json.encodeToString(eidsHashMap.values.toList())
                        PreferencesDataStoreUtils.setUserEids(it, eidString)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error saving EIDS: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Removes every entry whose refreshTimeout(now) is true, collecting the matches before
     * removing them.
     */
    private fun updateEidsIfRefreshExpired() {
        val now = System.currentTimeMillis()
        val needRemoveIds =
            LinkedHashMap<String, UserEids>().apply {
                eidsHashMap.forEach {
                    if (it.value.refreshTimeout(now)) {
                        this[it.key] = it.value
                    }
                }
            }
        needRemoveIds.forEach { eidsHashMap.remove(it.key) }
    }

    /**
     * Clears memory only; storage keeps the old entries until the next save.
     */
    fun clearUserInfo() {
        eidsHashMap.clear()
    }

    fun getEidList(): List<UserEids> {
        val now = System.currentTimeMillis()
        TrekAds.getApplicationContext()?.let {
            checkEidsIfNeedRefresh(it)
        }
        // Uses the time taken before the refresh check. Expired entries are filtered out of the
        // result but stay in the map.
        return eidsHashMap.values.filter {
            !it.identityTimeout(now)
        }
    }

    fun init(context: Context) {
        // Any later call returns at once, even if the first load failed.
        if (isInitialized.getAndSet(true)) return
        initEidsController()
        ioScope.launch {
            try {
                initData(context)
                // Runs after the load so that the request lists the stored types.
                generateEids(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing EIDS: ${e.message}", e)
            }
        }
    }

    /**
     * Drops entries whose needRemove(types) is true, then requests new ones. The removal reaches
     * storage only through the save in the generate callback.
     */
    fun updateEidsIfUserInfoChanged(types: List<EidsRemoveByType>) {
        val needRemoveIds =
            LinkedHashMap<String, UserEids>().apply {
                eidsHashMap.forEach {
                    if (it.value.needRemove(types)) {
                        this[it.key] = it.value
                    }
                }
            }
        needRemoveIds.forEach { eidsHashMap.remove(it.key) }
        TrekAds.getApplicationContext()?.let { generateEids(it) }
    }
}
