/*
 * Retrofit call that posts an error report, typed on the ad request and ad response, to /error.
 * The raw Response lets callers check the status themselves.
 */
package com.dalvovel.net.service.error

import com.dalvovel.net.dto.error.request.ErrorReport
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ErrorReportService {

    @POST("/error")
    suspend fun postError(@Body errorReport: ErrorReport<AdBo?, TrekNativeAdDto?>?) : Response<ResponseBody>

}
