/*
 * Posts an error report through the repository on a background scope and returns the launched Job.
 * The flow the repository returns is collected, and each value it emits is ignored.
 */
package com.dalvovel.net.controller.error

import com.dalvovel.net.dto.error.request.ErrorReport
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.response.TrekNativeAdDto
import com.dalvovel.net.model.repository.error.ErrorReportRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class ErrorReportController(
    private val errorReportRepository: ErrorReportRepository
) {
    private val TAG = ErrorReportController::class.java.simpleName
    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later postError calls
     * still launch.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Default + SupervisorJob()) }

    /**
     * The returned Job finishes only after the flow collection started by launchIn(this) ends,
     * because that collection is its child.
     */
    fun postError(errorReport: ErrorReport<AdBo, TrekNativeAdDto?>): Job {
        return scope.launch {
            errorReportRepository.postError(
                errorReport
            ).onEach {

            }.launchIn(this)
        }
    }

}
