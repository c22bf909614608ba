/*
 * Ties one native ad's impression counting, Open Measurement session and media playback to the
 * visibility and lifecycle of the view that shows it. Building the tracker replaces the ad's
 * measurement factory with a fresh one. launchViewStateTracker then listens for the container's
 * attach and detach events and its activity's lifecycle, and marks the container's children as
 * friendly obstructions. It starts impression monitoring on the container at once, or on the media
 * view once that view loads. Attach and resume refresh the monitor and resume media, while detach
 * and pause restart the monitor and pause media. Activity destroy, or an explicit destroy call,
 * tears everything down.
 */
package com.dalvovel.net.utils

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.extension.addObserverExt
import com.dalvovel.net.extension.getDetectPercent
import com.dalvovel.net.extension.removeObserverExt
import com.dalvovel.net.trek.ads.TrekMediaView
import com.dalvovel.net.trek.ads.vast.DalvovelPlayerView
import com.dalvovel.net.trek.ads.webview.DalvovelWebView
import com.dalvovel.net.trek.om.TrekOmCustomReferenceData
import com.dalvovel.net.trek.om.TrekOmFactory
import com.dalvovel.trek.impression.ImpressionConfig
import com.dalvovel.trek.impression.ImpressionListener
import com.dalvovel.trek.impression.ImpressionMonitor
import com.dalvovel.trek.impression.ImpressionTrackerFactory
import kotlinx.serialization.encodeToString

class ViewStateTracker(private val trekNativeAd: TrekNativeAd) : View.OnAttachStateChangeListener,
    LifecycleEventObserver, ImpressionListener {
    private val TAG = ViewStateTracker::class.java.simpleName
    /**
     * Monitor for whichever view is being watched; each launchImpression replaces it and
     * destroyImpressionManager cancels and nulls it.
     */
    private var impressionProvider: ImpressionMonitor? = null
    private var trekMediaView: TrekMediaView? = null
    private var containerView: View? = null
    /**
     * Null when the container's context is not a FragmentActivity; in that case only attach and
     * detach events drive pause and resume.
     */
    private var lifecycle: Lifecycle? = null


    /**
     * The measurement factory must exist before launchViewStateTracker registers views and
     * obstructions against it.
     */
    init {
        initOm()
    }


    /**
     * Registers the view with both the ad's measurement factory and the media view, either of
     * which may be null.
     */
    fun addFriendlyObstruction(view: View) {
        trekNativeAd.trekOmFactory?.addFriendlyObstruction(view)
        trekMediaView?.addFriendlyObstruction(view)
    }

    /**
     * Removes every callback this tracker added and ends the measurement session; with the factory
     * nulled, later measurement calls on this ad do nothing until a new tracker is built.
     */
    fun destroy() {
        destroyImpressionManager()
        lifecycle?.removeObserverExt(this)
        containerView?.removeOnAttachStateChangeListener(this)
        trekNativeAd.trekOmFactory?.removeAllFriendlyObstructions()
        trekNativeAd.trekOmFactory?.stopAdSession()
        trekNativeAd.trekOmFactory = null
        trekMediaView?.destroy()
    }


    fun launchViewStateTracker(containerView: View, mediaview: TrekMediaView?) {
        trekMediaView = mediaview
        containerView.addOnAttachStateChangeListener(this)
        lifecycle = (containerView.context as? FragmentActivity)?.lifecycle
        lifecycle?.addObserverExt(this)
        (containerView as? ViewGroup)?.let {
            for (i in 0 until it.childCount) {
                addFriendlyObstruction(it.getChildAt(i))
            }
        }
        trekNativeAd.setNativeAdClickAction(containerView)
        // Kept so destroy can remove the attach listener.
        this.containerView = containerView
        // With a media view, impression and measurement setup wait until its content loads;
        // without one, both start on the container immediately.
        mediaview?.apply {
            trekMediaViewListener = object : TrekMediaView.TrekMediaViewListener {
                override fun onLoaded(view: View) {
                    //設置Mediaview作為監測。
                    launchImpression(mediaview)

                    // Web content gets a measurement session on the media view; player content is
                    // paused then resumed here and gets no measurement registration.
                    when (view) {
                        is DalvovelWebView -> {
                            buildOmTracker(mediaview)
                        }

                        is DalvovelPlayerView -> {
                            //如果是影片。
                            mediaview.pause()
                            mediaview.resume()
                        }
                    }
                }
            }
            load(containerView, trekNativeAd)

        } ?: run {
            launchImpression(containerView)
            buildOmTracker(containerView)
        }

    }

    /**
     * Cancels any earlier monitor first, so repeated onLoaded calls leave one active monitor. The
     * ad's own impression listener, when set, takes the main listener slot, but this tracker is
     * always attached as the extra listener so onImpression still runs.
     */
    private fun launchImpression(registerView: View) {
        destroyImpressionManager()
        impressionProvider = ImpressionTrackerFactory()
            .create(registerView)
        val set = ImpressionConfig()
            .setCount(
                getDetectPercent(
                    trekNativeAd.impressionSetting.impDetectPercent
                )
            ).setIntervalMillis(trekNativeAd.impressionSetting.impRefreshMillis)
        impressionProvider?.withRequest(set)
            ?.withListener(trekNativeAd.impressionListener ?: this)
            ?.withExtraListener(this)
            ?.attach()
    }

    private fun destroyImpressionManager() {
        impressionProvider?.cancel()
        impressionProvider = null
    }

    override fun onImpression(view: View) {
        // A cache entry equal to this ad's unit instance id means the unit has already reported,
        // so nothing fires again.
        if (TrekSdkSettingsUtils.unitInstanceIdCache[trekNativeAd.unitInstanceId] == trekNativeAd.unitInstanceId) {
            return
        }

        // When a media view exists, it reports the impression itself; only without one are the
        // ad's impression URL and each third-party URL requested here.
        trekMediaView?.notifyCatrunImpressionOccurred()
            ?: run {
                trekNativeAd.trekAdController?.getImpressionEvent(trekNativeAd.impressionUrl)
                trekNativeAd.thirdPartyImpUrls.forEach {
                    trekNativeAd.trekAdController?.getThirdPartyImpressionEvent(it)
                }
            }

        trekNativeAd.trekOmFactory?.fireImpression()
        trekNativeAd.trekAdListener?.onAdImpression()
        TrekSdkSettingsUtils.setUnitInstanceIdCache(trekNativeAd.unitInstanceId)
    }

    /**
     * ON_DESTROY calls destroy, so a finishing activity releases the tracker without an explicit
     * call.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> resume()
            Lifecycle.Event.ON_PAUSE -> pause()
            Lifecycle.Event.ON_DESTROY -> destroy()
            else -> {}
        }
    }

    override fun onViewAttachedToWindow(v: View) = resume()

    override fun onViewDetachedFromWindow(v: View) = pause()

    private fun buildOmTracker(view: View) {
        trekNativeAd.trekOmFactory?.registerAdView(view)
        trekNativeAd.trekOmFactory?.startAdSession()
        trekNativeAd.trekOmFactory?.loadedAdEvents()
    }

    /**
     * Restarts the monitor rather than cancelling it, so visibility counting begins again once the
     * view returns.
     */
    fun pause() {
        impressionProvider?.restart()
        trekMediaView?.pause()
    }

    /**
     * Stops any session left on the ad before swapping in the new factory, so a second tracker for
     * the same ad does not leave the old session open.
     */
    private fun initOm() {
        trekNativeAd.trekOmFactory?.stopAdSession()
        trekNativeAd.trekOmFactory = null
        trekNativeAd.trekOmFactory = TrekOmFactory().apply {
            contentUrl = trekNativeAd.contentUrl
            customReferenceData = TrekSdkSettingsUtils.json.encodeToString(
                TrekOmCustomReferenceData(trekNativeAd.contentTitle)
            )
            initNativeAdSession(trekNativeAd.omRes)
        }
    }

    /**
     * Runs on both attach and ON_RESUME, so it can be called twice in a row.
     */
    fun resume() {
        impressionProvider?.refresh()
        trekMediaView?.resume()
    }
}
