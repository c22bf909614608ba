/*
 * Binds a native ad to its container view and keeps media playback, the OM viewability session and
 * impression tracking in step with the view's window attachment and the hosting activity's
 * lifecycle. Construction registers for attach/detach events and, when the context is a
 * FragmentActivity, for lifecycle events. Both sources feed into resume, pause and destroy.
 * bindAdView either hands the ad to the media view or, when there is none, builds a fresh OM
 * session, registers the container and starts an impression tracker. destroy is the teardown that
 * removes both registrations.
 */
package com.dalvovel.net.trek.ads

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.extension.addObserverExt
import com.dalvovel.net.extension.getDetectPercent
import com.dalvovel.net.extension.removeObserverExt
import com.dalvovel.net.trek.om.OmAdSession
import com.dalvovel.net.trek.om.OmCustomReferenceData
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import com.dalvovel.trek.impression.ImpressionConfig
import com.dalvovel.trek.impression.ImpressionListener
import com.dalvovel.trek.impression.ImpressionProvider
import com.dalvovel.trek.impression.ImpressionTracker
import kotlinx.serialization.encodeToString

class TrekAdViewBinder(
    val containerView: View,
    val trekMediaView: TrekMediaView?,
    val trekNativeAd: TrekNativeAd
): View.OnAttachStateChangeListener, LifecycleEventObserver, ImpressionListener {
    private var TAG = TrekAdViewBinder::class.java.simpleName
    /**
     * Null when the view's context is not a FragmentActivity; then no lifecycle events arrive and
     * only attach/detach drive resume and pause.
     */
    private var lifecycle: Lifecycle? = (containerView.context as? FragmentActivity)?.lifecycle
    private var impressionProvider: ImpressionProvider? = null
    init {
        containerView.addOnAttachStateChangeListener(this)
        lifecycle?.addObserverExt(this)
    }
    /**
     * Stopped before being dropped so a replaced tracker does not keep reporting alongside the new
     * one.
     */
    private fun unRegisterImpressionManager() {
        impressionProvider?.stop()
        impressionProvider = null
    }

    fun bindAdView() {
        // Set on both paths, before the media/non-media split.
        trekNativeAd.setNativeAdClickAction(containerView)
        // apply returns the receiver, so the run branch executes only when trekMediaView is null.
        trekMediaView?.apply {
            load(trekNativeAd)
        }?: run {
            initializeOmAdSession()
            trekNativeAd.omAdSession?.registerAdViewAndStart(containerView)
            registeredImpression()
        }
    }

    /**
     * Finishes any previous session first so the ad never holds two open sessions. The setters
     * must run before initNativeAdSession because the session context is built from their values
     * at init time.
     */
    internal fun initializeOmAdSession() {
        trekNativeAd.omAdSession?.stopAdSession()
        trekNativeAd.omAdSession = null
        trekNativeAd.omAdSession = OmAdSession().apply {
            setContentUrl(this@TrekAdViewBinder.trekNativeAd.contentUrl)
            // The reference data is a JSON object with the ad's contentTitle.
            setCustomReferenceData(TrekSdkSettingsUtils.json.encodeToString(OmCustomReferenceData(this@TrekAdViewBinder.trekNativeAd.contentTitle)))
            initNativeAdSession(this@TrekAdViewBinder.trekNativeAd.omRes)
        }
    }
    /**
     * Reached only when the ad has no impressionListener of its own (see registeredImpression).
     */
    override fun onImpression(view: View) {
        trekNativeAd.sendImpressionForNativeAd()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_RESUME -> {
                resume()
            }
            Lifecycle.Event.ON_PAUSE -> {
                pause()
            }
            // destroy also removes this observer, so no further events arrive afterwards.
            Lifecycle.Event.ON_DESTROY -> {
                destroy()
            }
            else -> {}
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        resume()
    }

    /**
     * Detaching pauses tracking and media even while the activity stays resumed.
     */
    override fun onViewDetachedFromWindow(v: View) {
        pause()
    }

    fun resume() {
        impressionProvider?.resume()
        trekMediaView?.resume()
    }
    fun pause() {
        impressionProvider?.pause()
        trekMediaView?.pause()
    }

    /**
     * Media, OM session and tracker are stopped before both listeners are removed, so no later
     * callback can reach resume or pause.
     */
    fun destroy() {
        trekMediaView?.destroy()
        trekNativeAd.omAdSession?.stopAdSession()
        trekNativeAd.omAdSession = null
        impressionProvider?.stop()
        containerView.removeOnAttachStateChangeListener(this)
        lifecycle?.removeObserverExt(this)
    }

    /**
     * Replaces any existing tracker. If attach returns null, the safe-call chain skips
     * configuration and start.
     */
    internal fun registeredImpression() {
        unRegisterImpressionManager()
        impressionProvider = ImpressionTracker().attach(containerView)
        impressionProvider
            ?.withConfig(
                ImpressionConfig()
                    .detectPercent(getDetectPercent(trekNativeAd.impSetting.impDetectPercent))
                    .refreshMillis(trekNativeAd.impSetting.impRefreshMillis)
            )
            ?.setListener(trekNativeAd.impressionListener ?: this)
            ?.start()
    }
}
