/*
 * Builds and sends one tracker report. The constructor creates a network service and its
 * controller, and the chained setters fill fields that default to empty or null. sendTrackerReport
 * checks SDK setup and the required fields before passing a ReportTrackerBo to the controller.
 * Entity and user must be set before sending; timespan, action type and location are optional.
 */
package com.dalvovel.net.trek.tracker

import retrofit2.converter.kotlinx.serialization.asConverterFactory
import android.content.Context
import com.dalvovel.net.dto.Entity
import com.dalvovel.net.dto.Location
import com.dalvovel.net.dto.User
import com.dalvovel.net.dto.tracker.request.ReportTrackerBo
import com.dalvovel.net.model.repository.tracker.TrackerRepository
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.tracker.TrackerService
import com.dalvovel.net.trek.ads.controller.tracker.TrackerController
import com.dalvovel.net.trek.sealed.ActionType
import com.dalvovel.net.utils.DeviceUtils
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import com.dalvovel.net.utils.UserInfoUtils
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit

class Tracker(
    private val context: Context,
) {

    private var trackerController: TrackerController
    private var actionType: String = ""
    private var timespan: Int = 0
    private var entity: Entity? = null
    private var location: Location? = null
    private var userInfo: User? = null

    companion object {
        private const val USER_NULL_ERROR = "The user object is required."
        private const val ENTITY_NULL_ERROR = "The entity object is required."
    }

    /**
     * Runs once per Tracker, so each instance gets its own service and controller.
     */
    init {
        val type = "application/json".toMediaType()
        val service = Retrofit.Builder()
            .baseUrl("https://tracker.example")
            .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory(type))
            .build()
            .create(TrackerService::class.java)
        trackerController = TrackerController(TrackerRepository(service))
    }

    fun timeSpan(timeSpan: Int): Tracker {
        this.timespan = timeSpan
        return this
    }

    fun setActionType(actionType: String): Tracker {
        this.actionType = actionType
        return this
    }

    /**
     * Stores only the action string from the ActionType, the same field the string overload
     * writes.
     */
    fun setActionType(actionType: ActionType): Tracker {
        this.actionType = actionType.action
        return this
    }

    /**
     * Stores the user in UserInfoUtils and keeps what that holder returns, which need not be the
     * object passed in.
     */
    fun setUser(userInfo: User): Tracker {
        UserInfoUtils.setTrackerUserInfo(userInfo)
        this.userInfo = UserInfoUtils.trackerUserInfo
        return this
    }

    fun setEntity(entity: Entity): Tracker {
        this.entity = entity
        return this
    }

    fun setLocation(location: Location?): Tracker {
        this.location = location
        return this
    }

    fun sendTrackerReport() {
        // Checked first, so a missing client ID fails before the entity or user is looked at.
        if (TrekSdkSettingsUtils.clientId.isEmpty()) {
            throw IllegalArgumentException("The Trek SDK was initialized incorrectly.")
        }
        // Arguments are evaluated in order, so a missing entity throws before a missing user; an
        // unset timespan and action type go out as 0 and an empty string.
        trackerController.postTrackerRecord(
            ReportTrackerBo(
                "android_5.0.8",
                timespan,
                actionType,
                DeviceUtils.device,
                entity ?: throw NullPointerException(ENTITY_NULL_ERROR),
                location,
                userInfo ?: throw NullPointerException(USER_NULL_ERROR)
            )
        )
    }


}
