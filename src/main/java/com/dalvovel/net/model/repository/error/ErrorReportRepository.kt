/*
 * Sends an error report through ErrorReportService as a cold Flow that emits no value and only
 * completes, so callers collect it just to start the upload. HTTP and I/O failures are logged and
 * swallowed, any other exception from the block is logged by the outer catch, and the work runs on
 * Dispatchers.IO.
 */
package com.dalvovel.net.model.repository.error

import android.util.Log
import com.dalvovel.net.dto.error.request.ErrorReport
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import com.dalvovel.net.service.error.ErrorReportService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import retrofit2.HttpException
import java.io.IOException

class ErrorReportRepository internal constructor(private val errorReportService: ErrorReportService) {
    private val TAG: String = ErrorReportService::class.java.simpleName

    suspend fun postError(
        errorReport: ErrorReport<AdBo?, TrekNativeAdDto?>?
    ): Flow<Unit> {
        return flow<Unit> {
            try {
                // The call runs only when the flow is collected, and each new collection posts the
                // report again.
                errorReportService.postError(errorReport)
            } catch (e: HttpException) {
                Log.i(TAG, e.localizedMessage ?: "Post error report error.")
            } catch (e: IOException) {
                Log.i(TAG, e.localizedMessage ?: "Post error report error.")
            }
        }.catch { e ->
            Log.i(TAG, e.localizedMessage ?: "An unexpected error occurred.")
        }.flowOn(Dispatchers.IO)
    }
}
