/*
 * Retrofit call that posts a tracker report. The fixed path has no leading slash, so it resolves
 * under the base URL's path, while the @Url form takes any address.
 */
package com.dalvovel.net.service.tracker

import com.dalvovel.net.dto.tracker.request.ReportTrackerBo
import com.dalvovel.net.dto.tracker.response.RecordDto
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface TrackerService {

    @POST("v2/report/read")
    suspend fun postTrackerRecord(@Body reportTrackerBo: ReportTrackerBo): RecordDto

    @POST
    suspend fun postTrackerRecord(@Url url: String, @Body reportTrackerBo: ReportTrackerBo): RecordDto

}
