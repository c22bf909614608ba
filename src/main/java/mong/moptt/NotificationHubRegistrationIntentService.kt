/*
 * Keeps this install's push registration on the app's server in step with its FCM token and
 * enabled topics. Callers use enqueueAction to start the service with a RegistrationAction name as
 * the intent action. For Create, onHandleIntent fetches the FCM token, stores it, builds a
 * PnsRegistration and posts it only if it differs from the one saved in settings. For Delete, it
 * removes the saved registration on the server and clears it locally. The saved registration is
 * written only after the server call succeeds, so a failed attempt leaves the previous record and
 * a later Create retries.
 */
package mong.moptt

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import app.ansi.Log2
import mong.moptt.logging.tagFor
import mong.moptt.service.MoPttApi
import mong.moptt.service.PnsRegistration
import mong.moptt.service.UserSessionManager

class NotificationHubRegistrationIntentService : IntentService("NotificationHubRegistrationIntentService") {

    companion object {
        /**
         * Every known topic; enabledTopics fills these in as defaults.
         */
        private val allTopics = arrayOf(NotificationType.Announce.topic()) + arrayOf(NotificationType.Message.topic())

        @JvmStatic
        fun enqueueAction(context: Context, action: RegistrationAction) {
            // Without Play Services the service is not started at all and only a debug line is
            // logged.
            if (App.isPlayServicesAvailable(App.MoPtt(), false)) {
                try {
                    val intent = Intent(context, NotificationHubRegistrationIntentService::class.java)
                    intent.action = action.toString()
                    context.startService(intent)
                } catch (ex: IllegalStateException) {
                    // From Android 8.0, starting a service while the app is in the background
                    // throws IllegalStateException; on those versions it is swallowed and the
                    // action is dropped, while on older versions it is rethrown.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        throw ex
                    }
                }

            } else {
                val tag = toString()
                Log2.debug(tag, "No valid Google Play Services APK found.")
            }
        }

        /**
         * The result keeps only topics whose value is true. For example, settings holding only
         * {Announce topic: false} yield just the Message topic: Announce is explicitly off, and
         * Message is absent, so it is added as true. The order follows the settings map, then the
         * added defaults in allTopics order.
         */
        fun enabledTopics(topicSettings: Map<String, Boolean>): Array<String> {
            // Topics missing from the settings are enabled by default
            val m = topicSettings
                    .toMutableMap()
                    .also { map -> getDefaultTopics().forEach { if (!map.containsKey(it)) map[it] = true } }
                    .filter { it.value }

            return m.keys.toTypedArray()
        }

        fun getDefaultTopics(): Array<String> = allTopics
    }

    enum class RegistrationResult { Fail, Success }

    /**
     * Runs the HTTP call synchronously on the worker thread and returns true only for a successful
     * response; an error status or any thrown error is logged and gives false.
     */
    private fun deleteRegistration(api: MoPttApi, registration: PnsRegistration): Boolean {
        Log.d(tagFor(), "Delete PNS registration from server....")
        try {
            val response = api.apiInterface.deletePnsRegistration(registration.appId).execute()
            if (response.isSuccessful) {
                Log.d(tagFor(), "Succeed to delete PNS registration from server")
                return true
            } else {
                Log.e(tagFor(), "Failed to delete PNS registration from server with status: ${response.code()}")
            }
        } catch (error: Throwable) {
            Log.e(tagFor(), "Error occurred while delete PNS registration from server", error)
        }

        return false
    }

    private fun createRegistration(registration: PnsRegistration): RegistrationResult {
        // Uses the signed-in session's API when there is one, otherwise the default instance.
        val api = UserSessionManager.getInstance().api ?: MoPttApi.defaultInstance()
        Log.d(tagFor(), "Register PNS to server....")
        try {
            val response = api.apiInterface.createPnsRegistration(registration).execute()
            if (response.isSuccessful) {
                Log.d(tagFor(), "Succeed to regiter PNS on server")
                return RegistrationResult.Success
            } else {
                Log.e(tagFor(), "Failed to create PNS registration on server with status: ${response.code()}")
            }
        } catch (error: Throwable) {
            Log.e(tagFor(), "Error occurred while register PNS on serverr", error)
        }

        return RegistrationResult.Fail
    }

    override fun onHandleIntent(intent: Intent?) {
        val settings = App.MoPtt().GetSettings()
        try {
            val existingRegistration = NotificationSettings.pnsRegistration(settings)
            val hub = f.f.a.a.k_2("YOUR_NOTIFICATION_HUB_NAME",
                    "Endpoint=sb://notificationhub.example/;SharedAccessKeyName=YOUR_SHARED_ACCESS_KEY_NAME;SharedAccessKey=YOUR_SHARED_ACCESS_KEY",
                    this)

            // Both !! and valueOf throw for a missing or unknown action; the exception is caught
            // at the end and logged.
            val registrationAction = RegistrationAction.valueOf(intent!!.action!!)
            if (registrationAction == RegistrationAction.Create) {
                // The task listener hands the FCM token to emitter.onSuccess; on failure it passes
                // the task's exception to emitter.a, or a RuntimeException when the task failed
                // without one.
                val token = j.b.p.a.a.b(j.b.p.a.d_2<String> { emitter ->
                    val instanceId = FirebaseInstanceId.getInstance()
                    instanceId.instanceId
                    .addOnCompleteListener {
                        if (it.isSuccessful) {
                            val t = it.result!!.token
                            Log.d(tagFor(), "FCM Token: $t")
                            emitter.onSuccess(t)
                        } else if (it.exception != null){
                            emitter.a(it.exception!!)
                        } else {
                            emitter.a(RuntimeException("Unknown error occurred while obtaining FCM instance ID"))
                        }
                    }
                }).a()
                // The token is saved before any server call, even if the registration below fails.
                NotificationSettings.setFcmToken(settings, token)

                val appId = settings.appId()
                val enabledTopics = enabledTopics(NotificationSettings.topicSettings(settings))
                val pnsRegistration = PnsRegistration(appId, token, "fcm", enabledTopics)
                // Sends to the server only when nothing is saved or the saved registration is not
                // equal to the new one, for example after a token change or a topic toggle;
                // otherwise it only logs.
                if (existingRegistration == null || existingRegistration != pnsRegistration) {
                    if (existingRegistration == null)
                        Log.d(tagFor(), "Attempting a new registration with NH Topics:(${pnsRegistration.topics.joinToString(",")}), FCM token: $token")
                    else
                        Log.d(tagFor(), "NH Registration refreshing with Topics:(${pnsRegistration.topics.joinToString(",")}) token : $token")

                    if (createRegistration(pnsRegistration) == RegistrationResult.Success) {
                        Log.d(tagFor(), "New NH Registration Successfully -  Token: ${pnsRegistration.pnsToken}")
                        // Saved only after the server accepted it, so a failure leaves the
                        // previous record and the next Create tries again.
                        NotificationSettings.savePnsRegistration(settings, pnsRegistration)
                    }

                } else {
                    Log.i(tagFor(), "Previously Registered Successfully - Token : ${existingRegistration.pnsToken}")
                }


            } else {
                // Any action other than Create is handled only when it is Delete and a
                // registration is saved; otherwise nothing happens.
                if (registrationAction == RegistrationAction.Delete && existingRegistration != null) {
                    Log.d(tagFor(), "Attempting to delete registration")
                    hub.g(existingRegistration.pnsToken)
                    // Removal always goes through the default API instance rather than the
                    // session's.
                    if (deleteRegistration(MoPttApi.defaultInstance(), existingRegistration)) {
                        Log.d(tagFor(), "NH Registration delete successfully")
                        // The local record and the stored token are cleared only after the server
                        // confirms the deletion.
                        NotificationSettings.savePnsRegistration(settings, null)
                        settings.pnsToken = null
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tagFor(), "Failed to complete registration", e)
        }
    }
}
