/*
 * Sends ad-fetch error reports through ErrorReportController, whose Retrofit service is built once
 * when the object is first used. Before posting, sendFetchAdError stamps each report with the
 * fetch endpoint path, so callers only fill in the request and response parts.
 */
package com.dalvovel.net.utils

import retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.dalvovel.net.controller.error.ErrorReportController
import com.dalvovel.net.dto.error.request.ErrorReport
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import com.dalvovel.net.model.repository.error.ErrorReportRepository
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.error.ErrorReportService
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit

internal object ErrorReportUtils {
    private const val PATH_POST_AD = "https://ads.adservice.example/api/v2/fetch"
    /**
     * Assigned in init on first access to the object; if building the client throws there, the
     * object cannot be initialized.
     */
    private val errorReportController: ErrorReportController

    init {
        errorReportController =
            ErrorReportController(
                ErrorReportRepository(
                    errorReportService =
                        Retrofit
                            .Builder()
                            .baseUrl("https://errors.adservice.example")
                            .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
                            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                            .build()
                            .create(ErrorReportService::class.java),
                ),
            )
    }

    fun sendFetchAdError(errorReport: ErrorReport<AdBo, TrekNativeAdDto?>) {
        // Overwrites any requestFullPath the caller set, so every report sent here names the fetch
        // endpoint.
        errorReport.requestFullPath = PATH_POST_AD
        errorReportController.postError(errorReport)
    }
}
