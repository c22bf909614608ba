/*
 * Starts a repository request for a UID2 identity on a main-thread coroutine scope and passes each
 * emitted Resource to the one registered listener. The listener is read at each emission, so
 * results that arrive while none is set are dropped. Because of the SupervisorJob, a failed launch
 * does not cancel the scope for later calls.
 */
package com.dalvovel.net.trek.ads.controller.trek

import com.dalvovel.net.dto.trek.response.Uid2Identity
import com.dalvovel.net.model.repository.uid2.Uid2Repository
import com.dalvovel.net.network.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class Uid2Controller(private val uid2Repository: Uid2Repository) {

    private val TAG = Uid2Controller::class.java.simpleName

    interface OnUid2Listener {
        /**
         * callback after getting Uid2Identity
         */
        fun onGetUid2IdentityCompleted(resource: Resource<Uid2Identity>) {}
    }

    private var onUid2Listener: OnUid2Listener? = null

    private val scope by lazy { CoroutineScope(Dispatchers.Main + SupervisorJob()) }


    /**
     * The flow is collected inside this launch, so cancelling the returned Job also stops
     * collection.
     */
    fun getUid2Identity(path: String, hashValue: String, hashType: String) = scope.launch {
        uid2Repository.getUid2Identity(path, hashValue, hashType)
            .onEach { onUid2Listener?.onGetUid2IdentityCompleted(it) }.launchIn(this)
    }

    /**
     * Replaces any earlier listener.
     */
    fun setOnUid2Listener(onUid2Listener: OnUid2Listener) {
        this.onUid2Listener = onUid2Listener
    }
}
