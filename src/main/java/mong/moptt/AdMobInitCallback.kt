/*
 * Bridges the AdMob SDK's initialization listener into a suspended coroutine. When the SDK reports
 * completion, it writes one verbose line per adapter status and then resumes the continuation it
 * was built with, so a caller can await initialization as a suspend call.
 */
package mong.moptt

import app.ansi.AppLog
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AdMobInitCallback(
    private val continuation: Continuation<Unit>,
) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        AppLog.info("App", "AdMob initialization complete")
        
        val statusMap = initializationStatus.adapterStatusMap
        for (adapterClass in statusMap.keys) {
            val status = statusMap[adapterClass]
            // A missing status still logs a line, with "null" in place of the description and the
            // latency.
            val description = status?.description ?: "null"
            val latency = status?.latency ?: "null"
            val message = String.format(
                "Adapter name: %s, Description: %s, Latency: %s",
                adapterClass, description, latency
            )
            AppLog.verbose("App", message)
        }
        
        // Resumes only after all adapters are logged; a Kotlin continuation may be resumed only
        // once, so each instance serves one initialize call.
        continuation.resume(Unit)
    }
}
