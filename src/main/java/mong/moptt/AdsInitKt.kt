/*
 * Starts two ad SDKs one after the other in a main-thread coroutine, turning each completion
 * listener into a suspend point so the second starts only after the first reports done. trackEvent
 * only forwards to the rating prompt.
 */
@file:JvmName("AdsInitKt")

package mong.moptt

import app.ansi.AppLog
import com.dalvovel.net.trek.TrekAds
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

fun App.trackEvent(eventName: String?, value: Long) {
    RatingPromptManager.promptWithTrigger(eventName, value)
}

fun App.initAds() {
    CoroutineScope(Dispatchers.Main).launch {
        // An exception from either step is logged at debug level and ends the sequence. A listener
        // that never fires leaves the coroutine suspended for good.
        try {
            initTrekAds(this@initAds)
            initMobileAds(this@initAds)
        } catch (e: Exception) {
            AppLog.debug("App", "Error during ads initialization: ${e.message}")
        }
    }
}

suspend fun initTrekAds(app: App) = suspendCoroutine<Unit> { continuation ->
    val trekAppKey = "YOUR_TREK_APP_KEY"
    TrekAds.initialize(
        app,
        trekAppKey,
        object : TrekAds.OnInitializationCompleteListener {
            override fun onInitializationComplete() {
                AppLog.info("App", "TrekSDK initialization complete")
                continuation.resume(Unit)
            }
        },
    )
}

suspend fun initMobileAds(app: App) = suspendCoroutine<Unit> { continuation ->
    CoroutineScope(Dispatchers.IO).launch {
        // The mute and volume calls run right after initialize is requested, not after it
        // completes, because completion is reported only through the callback.
        MobileAds.initialize(
            app,
            AdMobInitCallback(continuation),
        )
        MobileAds.setAppMuted(true)
        MobileAds.setAppVolume(0.3f)
    }
}
