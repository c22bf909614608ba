/*
 * Decides whether to show the Play in-app review dialog, and shows it. promptIfEligible checks
 * remote-config gates in this order: the feature switch, a minimum app launch count and, when a
 * trigger is given, a comma-separated list of allowed triggers. It then calls showPrompt either at
 * once or after a delay posted to the main looper. showPrompt needs an activity registered earlier
 * through setActivity. The review then runs in two asynchronous steps, requestReviewFlow and then
 * launchReviewFlow, and their outcomes are only logged.
 */
package mong.moptt

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.ansi.AppLog
import java.lang.ref.WeakReference

object RatingPromptManager {
    /**
     * Held weakly so this singleton does not keep an activity alive; once it is collected, or
     * cleared by passing null to setActivity, prompts are skipped with a warning.
     */
    private var activityRef: WeakReference<Activity>? = null

    private fun showPromptDelayed(trigger: RatingTrigger?) {
        showPrompt(trigger)
    }

    private fun requestReview(activity: Activity, trigger: RatingTrigger?) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            onReviewFlowRequested(trigger, manager, activity, task)
        }
    }

    private fun showPrompt(trigger: RatingTrigger?) {
        val activity = activityRef?.get()
        if (activity == null) {
            AppLog.warn("RatingPromptManager", "No activity available to show rating prompt")
            return
        }

        requestReview(activity, trigger)
    }

    private fun onReviewFlowRequested(
        trigger: RatingTrigger?,
        manager: ReviewManager,
        activity: Activity,
        task: Task<*>
    ) {
        if (task.isSuccessful) {
            // A successful request carries the ReviewInfo that launchReviewFlow needs.
            val reviewInfo = task.result as ReviewInfo
            val triggerStr = trigger?.value ?: "none"

            AppLog.info(
                "RatingPromptManager",
                "Requesting in-app review (trigger: $triggerStr)"
            )

            val flow = manager.launchReviewFlow(activity, reviewInfo)
            // A Task's completion listener also fires when the task fails, so a failed launch logs
            // both the completed and the failed message.
            flow.addOnCompleteListener { task2 ->
                onReviewFlowCompleted(task2)
            }
            flow.addOnFailureListener { e ->
                onReviewFlowFailed(e)
            }
        } else {
            val e = task.exception
            AppLog.error(
                "RatingPromptManager",
                "Failed to request review flow: " + e?.message
            )
        }
    }

    private fun onReviewFlowCompleted(task: Task<*>) {
        AppLog.info("RatingPromptManager", "In-app review flow completed")
    }

    private fun onReviewFlowFailed(e: Exception) {
        AppLog.error("RatingPromptManager", "In-app review flow failed: " + e.message)
    }

    fun promptWithTrigger(triggerValue: String?, delay: Long) {
        // An unrecognised trigger string becomes null, and a null trigger skips the allowed-list
        // check below instead of blocking the prompt.
        val trigger = if (triggerValue != null) RatingTrigger.fromValue(triggerValue) else null
        promptIfEligible(trigger, delay)
    }

    fun promptIfEligible(trigger: RatingTrigger?, delay: Long) {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val settings = App.getApp().preferences

        if (!remoteConfig.getBoolean(FeatureFlag.AskForAppRating.value)) {
            AppLog.debug("RatingPromptManager", "App rating is disabled in remote config")
            return
        }

        val minLaunchCount =
            remoteConfig.getLong(FeatureFlag.AskForAppRatingMinAppLaunch.value).toInt()
        // If the launch count is below the remote minimum, the method returns. For example, a
        // count of 3 with a minimum of 5 stops here, while a count of 5 goes on.
        if (settings!!.appLaunchCount < minLaunchCount) {
            AppLog.debug(
                "RatingPromptManager",
                "App launch count (" + settings.appLaunchCount + ") is less than minimum (" + minLaunchCount + ")"
            )
            return
        }

        if (trigger != null) {
            val allowedTriggersStr =
                remoteConfig.getString(FeatureFlag.AllowedAppRatingTriggers.value)
            // Entries are trimmed and unknown names are dropped, so "afterPost, foo" allows only
            // AfterPost. A blank setting allows nothing and so blocks every non-null trigger.
            val triggerValues = allowedTriggersStr.split(",")
            val allowedTriggers: MutableList<RatingTrigger> = ArrayList<RatingTrigger>()
            for (v in triggerValues) {
                val allowed = RatingTrigger.fromValue(v.trim())
                if (allowed != null) {
                    allowedTriggers.add(allowed)
                }
            }

            if (!allowedTriggers.contains(trigger)) {
                AppLog.debug(
                    "RatingPromptManager",
                    "Trigger " + trigger.value + " is not in allowed list: " + allowedTriggersStr
                )
                return
            }
        }

        // The activity is read when the posted runnable runs, so whatever setActivity left in
        // place by then is what gets used.
        if (delay > 0) {
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                { showPromptDelayed(trigger) },
                delay
            )
        } else {
            showPrompt(trigger)
        }
    }

    fun setActivity(activity: Activity?) {
        this.activityRef = if (activity != null) WeakReference<Activity>(activity) else null
    }
}
