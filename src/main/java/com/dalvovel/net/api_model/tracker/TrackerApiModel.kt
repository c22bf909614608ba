/*
 * Sends a tracker report and only logs the outcome: the repository call runs on the IO dispatcher,
 * then the main-thread scope checks whether the response has a body.
 */
package com.dalvovel.net.api_model.tracker

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dalvovel.net.dto.tracker.request.ReportTrackerBo
import com.dalvovel.net.dto.tracker.response.RecordDto
import com.dalvovel.net.model.tracker.repository.TrackerRepository
import com.dalvovel.net.network.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackerApiModel {

    private val TAG = TrackerApiModel::class.java.simpleName
    /**
     * Main.immediate runs the launched block at once when already on the main thread, and
     * SupervisorJob keeps one failed post from cancelling later ones.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()) }
    private val trackerRepository by lazy { TrackerRepository() }
    val onTrackerRecord: MutableLiveData<Resource<RecordDto>> by lazy { MutableLiveData<Resource<RecordDto>>() }

    fun postTrackerRecord(
        reportTrackerBo:ReportTrackerBo
    ): Job {
        // Returns the Job so callers can join or cancel it; any exception is caught and logged,
        // never rethrown.
        return scope.launch {
            try {
                val responseData =
                    withContext(Dispatchers.IO) {
                        trackerRepository.postTrackerRecord(reportTrackerBo)
                    }
                if (responseData.body() != null) {
                    Log.i(TAG, "Tracker record success.")
                } else {
                    Log.i(TAG, "Tracker record error.")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }
}
