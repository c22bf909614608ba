package com.dalvovel.net.controller.eids

import com.dalvovel.net.dto.eids.request.EidsGenerationRequestBody
import com.dalvovel.net.dto.eids.request.EidsRefreshRequestBody
import com.dalvovel.net.dto.eids.response.UserEids
import com.dalvovel.net.model.repository.eids.EidsRepository
import com.dalvovel.net.network.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Controller layer for managing EIDS operations.
 * Acts as an intermediary between the repository and delivery components,
 * providing high-level functionality for EIDS generation and refresh operations.
 *
 * @property eidsRepository The repository implementation that handles actual data operations
 */
class EidsController internal constructor(
    private val eidsRepository: EidsRepository,
) {
    private val TAG = EidsController::class.java.simpleName
    // Coroutine scope for managing async operations
    private val scope: CoroutineScope by lazy {
        // SupervisorJob keeps one failed request from cancelling this scope or other requests
        // running in it. Dispatchers.Default means listeners are called on a background thread,
        // not the main thread.
        CoroutineScope(Dispatchers.Default + SupervisorJob())
    }

    /**
     * Initiates the generation of new EIDS based on the provided request parameters.
     *
     * @param request Parameters required for EIDS generation
     * @param listener Callback for receiving generation results
     * @return Job representing the async operation
     */
    fun generateEids(
        request: EidsGenerationRequestBody,
        listener: OnGenerateListener?,
    ): Job {
        // The returned Job is the parent of the flow collection, so cancelling it also stops
        // delivery to the listener.
        return scope.launch {
            println("$TAG: generateEids: Starting EIDS generation request")
            println("$TAG: generateEids: Request body - $request")

            // The flow is collected by launchIn(this) below, so it stays a child of this job
            // rather than of the shared scope.
            eidsRepository.generate(request)
                .onEach { resource ->
                    println("$TAG: generateEids: Received response - ${resource::class.java.simpleName}")
                    // States other than Success and Error are only logged by class name here, but
                    // they still reach the listener. A null Success list is logged as 0.
                    when (resource) {
                        is Resource.Success -> println("$TAG: generateEids: Success - Generated ${resource.data?.size ?: 0} EIDS")
                        is Resource.Error -> println("$TAG: generateEids: Error - ${resource.errorMessage}")
                        else -> {}
                    }
                    // This is called once for every emitted resource, not just for the final
                    // result.
                    listener?.onGenerate(resource)
                    println("$TAG: generateEids: Listener callback executed")
                }.launchIn(this)
        }
    }

    /**
     * Initiates the refresh of existing EIDS based on the provided request parameters.
     *
     * @param request Parameters required for EIDS refresh
     * @param listener Callback for receiving refresh result
     * @return Job representing the async operation
     */
    fun refreshEids(
        request: EidsRefreshRequestBody,
        listener: OnRefreshListener?,
    ): Job {
        return scope.launch {
            println("$TAG: refreshEids: Starting EIDS refresh request")
            println("$TAG: refreshEids: Request body - $request")

            eidsRepository.refresh(request)
                .onEach { resource ->
                    println("$TAG: refreshEids: Received response - ${resource::class.java.simpleName}")
                    when (resource) {
                        is Resource.Success -> println("$TAG: refreshEids: Success - Refreshed EIDS: ${resource.data}")
                        is Resource.Error -> println("$TAG: refreshEids: Error - ${resource.errorMessage}")
                        else -> {}
                    }
                    // As with generation, this is called for every emitted state on a background
                    // thread.
                    listener?.onRefresh(resource)
                    println("$TAG: refreshEids: Listener callback executed")
                }.launchIn(this)
        }
    }

    /**
     * Callback interface for receiving EIDS generation results.
     */
    fun interface OnGenerateListener {
        /**
         * Called when EIDS generation completes.
         * @param resource The result of the generation operation
         */
        fun onGenerate(resource: Resource<ArrayList<UserEids>>)
    }

    /**
     * Callback interface for receiving EIDS refresh results.
     */
    fun interface OnRefreshListener {
        /**
         * Called when EIDS refresh completes.
         * @param resource The result of the refresh operation
         */
        fun onRefresh(resource: Resource<UserEids>)
    }
}
