/*
 * Fetches an identity through the service and exposes the result as a cold Flow of Resource
 * values, a Success with the payload or an Error with a message. The work runs on the IO
 * dispatcher.
 */
package com.dalvovel.net.model.repository.uid2

import android.util.Log
import com.dalvovel.net.dto.trek.response.Errors
import com.dalvovel.net.dto.trek.response.Uid2Identity
import com.dalvovel.net.network.Resource
import com.dalvovel.net.service.uid2.Uid2Service
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException

class Uid2Repository(
    private val uid2Service: Uid2Service
) {

    private val TAG = Uid2Repository::class.java.simpleName

    /**
     * Building the flow makes no request; the service call runs only when a collector subscribes.
     */
    suspend fun getUid2Identity(
        path: String,
        hashValue: String,
        hashType: String
    ): Flow<Resource<Uid2Identity>> {
        return flow<Resource<Uid2Identity>> {
            try {
                val uid2Identity = uid2Service.getUid2Identity(path, hashValue, hashType)
                val success = uid2Identity.success
                // A null success field completes normally, emitting an Error rather than a
                // Success.
                success?.let {
                    emit(Resource.Success(it))
                } ?: emit(Resource.Error(null, "response null."))
            } catch (e: HttpException) {
                // A parse failure or an empty errors list thrown here escapes to the catch
                // operator below.
                val errorResponse = e.response()?.errorBody()?.string()?.let { json ->
                    TrekSdkSettingsUtils.json.decodeFromString<Errors>(json).errors[0].message
                } ?: "An unexpected error occurred"
                emit(Resource.Error(null, errorResponse))
            } catch (e: IOException) {
                emit(Resource.Error(null, "Couldn't reach server. Check your internet connection."))
            }
        }.catch { e ->
            Log.i(TAG, e.localizedMessage ?: "get uid2 identity error.")
            // Upstream failures end up here, so the collector still receives an Error.
            emit(Resource.Error(null, "An unexpected error occurred."))
        }.flowOn(Dispatchers.IO /** all actions above in flow will be done in this thread*/)
    }

}
