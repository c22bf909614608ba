/*
 * Sends tracker records through the repository on a main-thread scope and passes each emitted
 * Resource to one optional listener.
 */
package com.dalvovel.net.trek.ads.controller.tracker

import com.dalvovel.net.dto.tracker.request.ReportTrackerBo
import com.dalvovel.net.dto.tracker.response.RecordDto
import com.dalvovel.net.model.repository.tracker.TrackerRepository
import com.dalvovel.net.network.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class TrackerController(private val trackerRepository: TrackerRepository) {

    private val TAG = TrackerController::class.java.simpleName
    /**
     * SupervisorJob keeps one failed post from cancelling the scope and the other posts.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + SupervisorJob()) }
    private var onTrackerRecordListener: OnTrackerRecordListener? = null
    interface OnTrackerRecordListener {
        fun onTrackerRecord(resource: Resource<RecordDto>) {}
    }

    /**
     * The flow is collected as a child of the returned Job, so cancelling that Job stops delivery.
     * Emissions that arrive while no listener is set are dropped.
     */
    fun postTrackerRecord(reportTrackerBo: ReportTrackerBo): Job {
        return scope.launch {
            trackerRepository.postTrackerRecord(reportTrackerBo).onEach {
                onTrackerRecordListener?.onTrackerRecord(it)
            }.launchIn(this)
        }
    }

    fun setOnTrackerRecordListener(onTrackerRecordListener: OnTrackerRecordListener) {
        this.onTrackerRecordListener = onTrackerRecordListener
    }
}
