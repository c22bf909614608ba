/*
 * Queues and runs background jobs that keep this device's push registration with the backend in
 * step: registering with a topic list, unregistering, and adding or removing one tag. Companion
 * functions enqueue a one-shot, network-constrained WorkManager request carrying an "action" name
 * and an optional "tag"; doWork reads these on a shared single-thread dispatcher, fetches the
 * messaging token and calls the matching method. Register and tag changes both pass through
 * handleTokenChange, then syncDeviceRegistration, which compares against the installation saved in
 * shared preferences, posts only when needed or forced, and saves what the server confirms.
 */
package mong.moptt

import android.content.Context
import android.content.SharedPreferences

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.google.firebase.messaging.FirebaseMessaging

import app.ansi.AppLog

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

import mong.moptt.service.FcmDeviceRegistrationData
import mong.moptt.service.MoPttApi
import mong.moptt.service.SessionManager

class PushRegistrationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * Created on the first doWork and shared by every worker instance in the process, so all
         * their bodies run on the same single thread, though coroutines can still interleave where
         * they suspend.
         */
        private val workScope: Lazy<ExecutorCoroutineDispatcher> = lazy { createWorkScope() }

        private fun createWorkScope(): ExecutorCoroutineDispatcher {
            // Core and maximum pool size of one with an unbounded queue gives exactly one thread
            // that takes queued tasks in order.
            val executor = ThreadPoolExecutor(
                1,
                1,
                601000L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue()
            )
            // Lets even that single core thread exit once idle past the keep-alive, so no thread
            // stays alive between jobs; the next task starts a new one.
            executor.allowCoreThreadTimeOut(true)
            return executor.asCoroutineDispatcher()
        }
        private fun getWorkScope(): ExecutorCoroutineDispatcher = workScope.value
        private var baseTopics = arrayOf(
            NotificationTopic.Announce.value,
            NotificationTopic.MoChat.value
        )
        private var extraTopics = arrayOf(
            NotificationTopic.Message.value
        )
        // Predefined topics that should never be treated as user-added tags
        // This ensures topics are properly filtered when sending tags to server
        var defaultTopics = baseTopics + extraTopics
            /**
             * Only the companion can reassign it; registerDevice reads it to tell predefined
             * topics from user-added tags.
             */
            private set

        /**
         * Removes the locally stored installation.
         */
        private fun clearInstallation(context: Context) {
            // apply() writes to disk in the background, but later reads of the same preferences
            // object already see the key as removed, so loadStoredInstallation returns null right
            // after.
            val editor = getInstallationPreferences(context).edit()
            editor.remove("installation_data")
            editor.apply()
            AppLog.verbose("Cleared FCM installation from local storage")
        }

        private fun getInstallationPreferences(context: Context): SharedPreferences {
            // Mode 0 is Context.MODE_PRIVATE; the file holds a single key, "installation_data".
            return context.getSharedPreferences("fcm_installation", 0)
        }

        private fun loadStoredInstallation(context: Context): FcmInstallationStorage? {
            // Returns null when nothing has been stored yet, which syncDeviceRegistration treats
            // as needing an update.
            val json = getInstallationPreferences(context).getString("installation_data", null) ?: return null
            return FcmInstallationStorage.fromJson(json)
        }

        // Called whenever the current installation is known; does nothing.
        private fun onInstallationStored(installation: FcmInstallationStorage?) {}

        /**
         * Overwrites the single stored entry, so only the latest confirmed installation is kept.
         */
        private fun persistInstallation(context: Context, installation: FcmInstallationStorage) {
            val editor = getInstallationPreferences(context).edit()
            editor.putString("installation_data", installation.toJson())
            editor.apply()
            AppLog.verbose("Saved FCM installation locally (userId: ${installation.userId})")
        }

        /**
         * Each call enqueues its own request; two calls with the same tag produce two jobs.
         */
        fun enqueueAddTag(context: Context, tag: String) {
            enqueueWork(context, PushRegistrationAction.AddTag, arrayOf("tag" to tag))
        }

        fun enqueueRemoveTag(context: Context, tag: String) {
            enqueueWork(context, PushRegistrationAction.RemoveTag, arrayOf("tag" to tag))
        }

        /**
         * Enqueues a registration action to run once a network connection is available.
         */
        @JvmStatic
        @Synchronized
        fun enqueueWork(
            context: Context,
            action: PushRegistrationAction,
            extras: Array<Pair<String, Any?>>? = null
        ) {
            // When the Play Services check fails, nothing is queued and the call only logs.
            if (App.checkPlayServices(App.getInstance(), false)) {
                try {
                    // doWork turns the "action" string back into the enum with valueOf, so it
                    // relies on toString giving the constant's name; extras are spread as extra
                    // keys, such as "tag".
                    val request = OneTimeWorkRequest.Builder(PushRegistrationWorker::class.java)
                        .setConstraints(
                            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                        )
                        .setInputData(workDataOf("action" to action.toString(), *(extras ?: arrayOf())))
                        .build()
                    // A plain enqueue, not unique work, so earlier pending requests are not
                    // replaced.
                    WorkManager.getInstance(context).enqueue(request)
                } catch (e: Exception) {
                    AppLog.logException(e, "Enqueuing FCM registration work to work manager")
                    // Rethrown after logging so the caller sees the failure.
                    throw e
                }
            } else {
                AppLog.d(toString(), "No valid Google Play Services APK found.")
            }
        }

        /**
         * Builds the enabled topic list, treating missing default topics as enabled.
         */
        fun buildTopics(topicSettings: Map<String, Boolean>): Array<String> {
            // Works on a copy, so the caller's map is untouched. Example: for a map holding one
            // default topic set to false and a custom key "x" set to true, the result lists "x",
            // the other default topics, then "platform_android".
            val settings = topicSettings.toMutableMap()
            defaultTopics.map { topic ->
                if (!settings.containsKey(topic)) {
                    // Only a default topic with no entry at all is turned on; one explicitly set
                    // to false stays out.
                    settings[topic] = true
                }
            }
            val topics = settings.filter { it.value }.keys.toMutableList()
            // Appended to every list, whatever the settings say.
            topics.add("platform_android")
            return topics.toTypedArray()
        }
    }

    /**
     * Unregister device from server
     */
    private suspend fun unregisterDevice(fcmToken: String) {
        // Unlike registration, this falls back to the anonymous API when there is no user session.
        AppLog.verbose("Attempting to unregister FCM device")

        val api = SessionManager.getInstance().getApi() ?: MoPttApi.anonymousInstance
        val response = api.apiInterface.unregisterFcmDevice(fcmToken).execute()

        if (!response.isSuccessful) {
            AppLog.error("Failed to unregister FCM device: ${response.code()} ${response.message()}")
            // Throwing leaves the stored installation in place and lets doWork retry.
            throw Exception("FCM unregistration failed: ${response.code()}")
        }

        // Cleared only after the server accepts, so a failed call keeps the old record for the
        // next comparison.
        clearInstallation(applicationContext)

        AppLog.info("FCM device unregistered successfully")
    }
    /**
     * Generic helper for add/remove tag operations with smart update detection.
     *
     * @param fcmToken The FCM token
     * @param tag The tag to add or remove
     * @param operationName "add" or "remove" for logging
     * @param alwaysSend If true, always sends to server
     * @param operation Function to modify the mutable set (add or remove)
     */
    private suspend fun modifyTag(
        fcmToken: String,
        tag: String,
        operationName: String,
        alwaysSend: Boolean,
        operation: (MutableSet<String>, String) -> Boolean
    ) {
        // The whole tag set is sent, not just the change. Example: stored tags {a, b}; adding "b"
        // leaves the set unchanged and returns false, but addTag and removeTag pass alwaysSend =
        // true, so {a, b} is still posted.
        AppLog.verbose("${operationName}ing tag: $tag")

        val storedInstallation = handleTokenChange(fcmToken)
        // With nothing stored, the set starts empty, so an add sends only that one tag.
        val tags = storedInstallation?.tags?.toMutableSet() ?: mutableSetOf()

        val modified = operation(tags, tag)

        // Skip the request when nothing changed, unless sending is forced
        if (!alwaysSend && !modified) {
            AppLog.verbose("Tag set unchanged after $operationName operation (tag already ${if (operationName == "add") "exists" else "doesn't exist"})")
            return
        }

        val requestData = buildRequestData(fcmToken, tags.toTypedArray())
        // alwaysSend is passed on as forceUpdate, so syncDeviceRegistration skips its own change
        // check.
        syncDeviceRegistration(requestData, "$operationName tag", alwaysSend)

        AppLog.info("Tag ${operationName}ed successfully: $tag")
    }

    /**
     * Add tag to server
     * User-specific operation - always sends to server
     */
    private suspend fun addTag(fcmToken: String, tag: String) {
        modifyTag(fcmToken, tag, "add", alwaysSend = true) { tags, t -> tags.add(t) }
    }

    /**
     * Remove tag from server
     * User-specific operation - always sends to server
     */
    private suspend fun removeTag(fcmToken: String, tag: String) {
        modifyTag(fcmToken, tag, "remove", alwaysSend = true) { tags, t -> tags.remove(t) }
    }

    private fun buildRequestData(fcmToken: String, tags: Array<String>): FcmDeviceRegistrationData {
        // The fixed value fills the request's version field and is stored with the installation,
        // so it takes part in later comparisons.
        val minimumSupportedVersion = "2026101300"
        return FcmDeviceRegistrationData(fcmToken, "android", tags, minimumSupportedVersion)
    }

    /**
     * Shared helper that synchronizes device registration/tag updates with the backend.
     * Returns true when a request was sent to the server.
     */
    private suspend fun syncDeviceRegistration(
        requestData: FcmDeviceRegistrationData,
        operationName: String,
        forceUpdate: Boolean = false
    ): Boolean {
        val oldInstallation = loadStoredInstallation(applicationContext)
        val currentUserId = SessionManager.getInstance().getUserSession()?.domainUsername
        // Any one condition is enough. Example: same token and tags but a different logged-in user
        // gives differing userIds and a request is sent; with no session, a stored null userId
        // matches the null current one.
        val needsUpdate = forceUpdate || oldInstallation == null ||
                            !oldInstallation.isEqualToApiData(requestData) ||
                            oldInstallation.userId != currentUserId

        if (!needsUpdate) {
            AppLog.info("FCM installation unchanged, skipping API call for: $operationName")
            // The unchanged record is still passed on as current before returning false.
            onInstallationStored(oldInstallation)
            return false
        }

        when {
            forceUpdate -> AppLog.info("FCM installation update forced, sending $operationName to server")
            else -> AppLog.info("FCM installation changed, sending $operationName to server")
        }

        // Only the first 20 characters of each token are logged.
        oldInstallation?.let { stored ->
            val oldTokenPrefix = stored.token.take(20)
            val oldTagsDisplay = stored.tags.toList()
            val oldUserId = stored.userId
            AppLog.verbose("Old installation: token=$oldTokenPrefix..., tags=$oldTagsDisplay, userId=$oldUserId")
        }

        AppLog.verbose(
            "New installation: token=${requestData.token.take(20)}..., " +
            "tags=${requestData.tags.toSet().toList()}, " +
            "userId=$currentUserId"
        )

        // device user api does not permit anonymous usage.
        val api = SessionManager.getInstance().getApi() ?:
            throw Exception("No valid user session API available").also {
                // Thrown as a plain Exception rather than IllegalArgumentException, so doWork
                // retries when no session is available.
                AppLog.error("No valid user session API available for FCM $operationName")
            }
        // execute() blocks the dispatcher's single thread until the response arrives.
        val response = api.apiInterface.registerFcmDevice(requestData).execute()

        if (!response.isSuccessful) {
            AppLog.error("Failed to $operationName: ${response.code()} ${response.message()}")
            throw Exception("FCM $operationName failed: ${response.code()}")
        }

        val result = response.body()
        // A 2xx response with no body, or with success false, is treated like an HTTP error.
        if (result == null || !result.success) {
            AppLog.error("FCM $operationName returned success=false: ${result?.error}")
            throw Exception("FCM $operationName failed: ${result?.error}")
        }

        // Tags returned by the server take priority; the request's tags are used only when the
        // response carries none.
        val confirmedTags = result.tags ?: requestData.tags
        // The saved record pairs the request's token, platform and version with the server's tags
        // and userId, so the next comparison is made against what the server confirmed.
        val updatedInstallation = FcmInstallationStorage.fromRequest(
            requestToken = requestData.token,
            requestPlatform = requestData.platform,
            appVersion = requestData.appVersion,
            tags = confirmedTags,
            userId = result.userId
        )

        // Saved before the tag check below, so a tag mismatch only logs a warning and never fails
        // the call.
        persistInstallation(applicationContext, updatedInstallation)
        onInstallationStored(updatedInstallation)

        val requestedTagsSet = requestData.tags.toSet()
        val confirmedTagsSet = confirmedTags.toSet()

        // Compared as sets, so order and duplicates do not count as changes.
        if (requestedTagsSet != confirmedTagsSet) {
            AppLog.warn(
                "Server modified tags! Requested: ${requestedTagsSet.toList()}, " +
                "Confirmed: ${confirmedTagsSet.toList()}, userId=${result.userId}"
            )
        }

        // True tells registerDevice that a request was sent and the topic subscription should
        // follow.
        return true
    }

    /**
     * Check if FCM token has changed since last registration.
     * If changed, unregister the old token from the server.
     *
     * @param currentToken The current FCM token
     * @return The previous installation, if any
     */
    private suspend fun handleTokenChange(currentToken: String): FcmInstallationStorage? {
        // Old tags are carried over even when the token changed.
        val storedInstallation = loadStoredInstallation(applicationContext)

        if (storedInstallation != null && storedInstallation.token != currentToken) {
            AppLog.info("FCM token changed (${storedInstallation.token.take(20)}... -> ${currentToken.take(20)}...), unregistering old token first")
            try {
                // On success this clears local storage, but the installation loaded above is still
                // returned, so callers keep the old tags.
                unregisterDevice(storedInstallation.token)
            } catch (e: Exception) {
                // Log but don't fail the operation - we still need to register the new token
                AppLog.logWarning(e, "Failed to unregister old token, continuing with new token")
            }
        }

        return storedInstallation
    }

    private suspend fun registerDevice(fcmToken: String, settings: AppSettings) {
        // Build required topic list
        val builtTopics = buildTopics(settings.notificationTopics)

        // Handle token change and get previous tags (only if token changed, otherwise just load locally)
        val storedInstallation = handleTokenChange(fcmToken)

        // Preserve only dynamic (user-added) tags that aren't predefined topics
        val dynamicTags = (storedInstallation?.tags ?: emptySet())
            .filterNot { it in defaultTopics }

        // Merge predefined topics with dynamic tags, using a set to avoid duplicates
        val tags: Array<String> = (builtTopics.toSet() + dynamicTags).toTypedArray()

        // Dynamic tags kept from the stored record are merged with the freshly built topics.
        val requestData = buildRequestData(fcmToken, tags)

        val tagsChanged = syncDeviceRegistration(requestData, "register device")
        // With no request sent, the topic subscription below is skipped as well.
        if (!tagsChanged) return

        val messaging = FirebaseMessaging.getInstance()
        AppLog.verbose("Subscribed to FCM topic: platform_android")
        // A failed subscription throws here after the server update was already saved, and doWork
        // then retries.
        messaging.subscribeToTopic("platform_android").await()

        AppLog.info("FCM device registered successfully with ${tags.size} tags (${builtTopics.size} predefined + ${dynamicTags.size} dynamic)")
    }
    override suspend fun doWork(): Result = withContext(getWorkScope()) {
        // Work without an action ends as a success without doing anything.
        val actionString = inputData.getString("action") ?: return@withContext Result.success()
        AppLog.info("Executing FCM registration worker action:${actionString} ${inputData}")
        // This runs before the try, so an invalid name propagates out of doWork instead of
        // reaching the catch below.
        val action = PushRegistrationAction.valueOf(actionString) // Throws IllegalArgumentException if invalid
        val tag = inputData.getString("tag")
        // Only the Register branch needs these settings, and it asserts they are non-null.
        val appSettings = App.getInstance().getPreferences()
        try {
            // Get FCM token
            val token = FirebaseMessaging.getInstance().token.await()!!
            AppLog.verbose("FCM Token obtained: ${token.take(20)}...")
            when (action) {
                PushRegistrationAction.Register -> registerDevice(token, appSettings!!)
                PushRegistrationAction.Unregister -> unregisterDevice(token)
                // AddTag or RemoveTag without a "tag" value does nothing and still reports
                // success.
                PushRegistrationAction.AddTag -> tag?.let { addTag(token, it) }
                PushRegistrationAction.RemoveTag -> tag?.let { removeTag(token, it) }
            }
            return@withContext Result.success()
        } catch (e: Exception) {
            AppLog.logException(e, "Failed to complete FCM registration (attempt ${runAttemptCount + 1})")
            // An IllegalArgumentException thrown inside the try gives a final failure with no
            // retry.
            if (e is IllegalArgumentException) {
                // Argument errors are not retried
                return@withContext Result.failure()
            }
            // For other exceptions (network, auth, etc.), check retry count
            if (runAttemptCount >= 2) {
                // After 3 attempts (0, 1, 2), give up
                AppLog.error("Max retry attempts (3) reached, giving up")
                // runAttemptCount starts at 0: runs 0 and 1 retry, and run 2 fails, for three runs
                // in all.
                Result.failure()
            } else {
                // Retry transient errors (network issues, etc.)
                Result.retry()
            }
        } finally {
            // Runs after success, retry and failure alike, including early returns from the try.
            AppLog.info("[Done] Executing FCM registration worker action:${actionString}")
        }
    }
}
