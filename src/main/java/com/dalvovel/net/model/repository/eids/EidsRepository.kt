/*
 * Wraps the EIDs service's generate and refresh calls in cold flows that emit one Resource result
 * each. Every collection first passes a per-operation two-second cooldown, tracked by timestamps
 * that all users of one repository instance share. It then calls the service at a settings-built
 * URL or at the service's default. HTTP and network failures become specific error messages, and
 * any other exception becomes a generic error through the catch operator. All work runs on
 * Dispatchers.IO.
 */
package com.dalvovel.net.model.repository.eids

import com.dalvovel.net.dto.eids.request.EidsGenerationRequestBody
import com.dalvovel.net.dto.eids.request.EidsRefreshRequestBody
import com.dalvovel.net.dto.eids.response.UserEids
import com.dalvovel.net.dto.trek.response.Errors
import com.dalvovel.net.network.Resource
import com.dalvovel.net.service.eids.EidsService
import com.dalvovel.net.utils.TrekSdkSettingsUtils.ATSSPEIDsAPIDomain
import com.dalvovel.net.utils.TrekSdkSettingsUtils.ATSSPPathEIDsAPIGenerate
import com.dalvovel.net.utils.TrekSdkSettingsUtils.ATSSPPathEIDsAPIRefresh
import com.dalvovel.net.utils.TrekSdkSettingsUtils.json
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException

internal class EidsRepository(
  private val eidsService: EidsService
) {
  private val TAG = EidsRepository::class.java.simpleName
  
  // AtomicLong for thread-safe timestamp tracking
  private val lastGenerateCallTime = AtomicLong(0L)
  /**
   * Generate and refresh keep separate timestamps, so each is limited on its own. Starting at 0
   * lets the first call of each pass.
   */
  private val lastRefreshCallTime = AtomicLong(0L)
  
  // Cooldown period: 2 seconds
  private val cooldownPeriodMs = 2000L
  
  /**
   * Check if the method can be called based on cooldown period using atomic CAS.
   * Returns null if the call is allowed, or an error message if rate limited.
   */
  private fun checkRateLimit(lastCallTime: AtomicLong, methodName: String): String? {
    // Example: last allowed call at 1000 ms. A call at 2500 ms gives 1500 < 2000 and is rejected;
    // a call at 3000 ms passes.
    val currentTime = System.currentTimeMillis()
    val lastTime = lastCallTime.get()
    val timeSinceLastCall = currentTime - lastTime
    
    // Check cooldown period
    if (timeSinceLastCall < cooldownPeriodMs) {
      // A rejected call leaves the timestamp unchanged, so the window always counts from the last
      // allowed call.
      return "Rate limit exceeded. Please wait before making another $methodName request."
    }
    
    // Atomically update last call time using Compare-And-Swap
    // If another thread updated it between get() and here, CAS will fail and retry
    if (!lastCallTime.compareAndSet(lastTime, currentTime)) {
      // CAS failed - another thread updated the time, retry the check
      return checkRateLimit(lastCallTime, methodName)
    }
    
    // The successful compareAndSet has already stored currentTime, which starts the next window.
    return null // Allowed
  }
  
  /**
   * The cooldown is checked when the returned flow is collected, not when generate is called. Each
   * collection is counted as a separate attempt.
   */
  suspend fun generate(
    request: EidsGenerationRequestBody
  ): Flow<Resource<ArrayList<UserEids>>> = flow {
    // Check rate limit
    val rateLimitError = checkRateLimit(lastGenerateCallTime, "generate")
    if (rateLimitError != null) {
      emit(Resource.Error(message = rateLimitError))
      return@flow
    }
    
    try {
      // Both settings must be non-empty to build an override URL; otherwise the service's own
      // endpoint is used.
      val response = if (ATSSPEIDsAPIDomain.isNotEmpty() && ATSSPPathEIDsAPIGenerate.isNotEmpty()) {
        val generateUrl = ATSSPEIDsAPIDomain + ATSSPPathEIDsAPIGenerate
        eidsService.generate(requestUrl = generateUrl, request)
      } else {
        eidsService.generate(request)
      }
      emit(Resource.Success(data = response))
    } catch (e: HttpException) {
      // Uses the first decoded error message, or a generic text when there is no body or the
      // message is null. An empty errors list makes first() throw, and that exception ends in the
      // catch operator below.
      val error = e.response()?.errorBody()?.let { errorBody ->
        json.decodeFromString<Errors>(errorBody.string()).errors.map {
          it.message
        }.first() ?: "An unexpected error occurred"
      } ?: "An unexpected error occurred"
      emit(Resource.Error(message = error))
    } catch (e: IOException) {
      // IOException covers transport failures where no HTTP response was received.
      emit(Resource.Error(message = "Couldn't reach server. Check your internet connection."))
    }
  }.catch { e ->
    val message = "${TAG}: ${e.localizedMessage ?: "request ad error."}"
    // The exception is printed to stdout with the class tag, and the caller gets only a generic
    // message.
    println(message)
    emit(Resource.Error(message = "An unexpected error occurred."))
  }.flowOn(Dispatchers.IO)
  
  /**
   * Follows the same steps as generate, but yields a single UserEids and uses the refresh
   * timestamp.
   */
  suspend fun refresh(
    request: EidsRefreshRequestBody,
  ): Flow<Resource<UserEids>> = flow {
    // Check rate limit
    val rateLimitError = checkRateLimit(lastRefreshCallTime, "refresh")
    if (rateLimitError != null) {
      emit(Resource.Error(message = rateLimitError))
      return@flow
    }
    
    try {
      // As in generate, the override URL needs both the domain and the refresh path to be set.
      val response = if (ATSSPEIDsAPIDomain.isNotEmpty() && ATSSPPathEIDsAPIRefresh.isNotEmpty()) {
        val refreshUrl = ATSSPEIDsAPIDomain + ATSSPPathEIDsAPIRefresh
        eidsService.refresh(requestUrl = refreshUrl, request)
      } else {
        eidsService.refresh(request)
      }
      emit(Resource.Success(data = response))
    } catch (e: HttpException) {
      val error = e.response()?.errorBody()?.let { errorBody ->
        json.decodeFromString<Errors>(errorBody.string()).errors.map {
          it.message
        }.first() ?: "An unexpected error occurred"
      } ?: "An unexpected error occurred"
      emit(Resource.Error(message = error))
    } catch (e: IOException) {
      emit(Resource.Error(message = "Couldn't reach server. Check your internet connection."))
    }
  }.catch { e ->
    val message = "${TAG}: ${e.localizedMessage ?: "request ad error."}"
    println(message)
    emit(Resource.Error(message = "An unexpected error occurred."))
  }.flowOn(Dispatchers.IO)
}
