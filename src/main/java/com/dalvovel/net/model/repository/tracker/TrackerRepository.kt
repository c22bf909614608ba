/*
 * Posts a tracker record and wraps the result in a Resource. Each collection emits one value
 * unless an exception other than HttpException or IOException reaches the collector. The full URL
 * comes from TrekSdkSettingsUtils when its tracker domain and report path are both set; otherwise
 * the service's default call is used. There is no flowOn, so the work runs in the collector's
 * context.
 */
package com.dalvovel.net.model.repository.tracker

import android.util.Log
import com.dalvovel.net.dto.tracker.request.ReportTrackerBo
import com.dalvovel.net.dto.tracker.response.RecordDto
import com.dalvovel.net.network.Resource
import com.dalvovel.net.service.tracker.TrackerService
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException
import java.io.IOException

class TrackerRepository internal constructor(private val trackerService: TrackerService) {
    private val TAG: String = TrackerRepository::class.java.simpleName

    suspend fun postTrackerRecord(reportTrackerBo: ReportTrackerBo): Flow<Resource<RecordDto>> {
        return flow {
            try {
                // Domain and path are joined by plain concatenation, so any separator between them
                // must already be in one of the two values.
                val dto: RecordDto = if (TrekSdkSettingsUtils.ATTrackerDomain.isNotEmpty() &&
                    TrekSdkSettingsUtils.ATTrackerPathReport.isNotEmpty()) {

                    trackerService.postTrackerRecord(
                        TrekSdkSettingsUtils.ATTrackerDomain + TrekSdkSettingsUtils.ATTrackerPathReport,
                        reportTrackerBo
                    )
                } else {
                    trackerService.postTrackerRecord(reportTrackerBo)
                }

                // Success depends only on the success field being non-null, whatever its value;
                // when it is null, the dto is still handed to Error.
                if (dto.success != null) {
                    Log.i(TAG, "Tracker record success.")
                    emit(Resource.Success(dto))
                }else {
                    Log.i(TAG, "Tracker record error.")
                    emit(Resource.Error(dto, "Tracker record error."))
                }
            }catch (e: HttpException) {
                Log.i(TAG, "Tracker record error.")
                emit(Resource.Error(message = "Tracker record error."))
            }catch (e: IOException) {
                Log.i(TAG, "Tracker record error.")
                emit(Resource.Error(message = "Tracker record error."))
            }
        }
    }
}
