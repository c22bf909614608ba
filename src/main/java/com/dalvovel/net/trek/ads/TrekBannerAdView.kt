/*
 * A ConstraintLayout that fetches native ads through TrekAdController, shows one at a time, and
 * can refresh itself on a timer. loadAd builds an AdBo request and asks the controller for one ad,
 * or two when preload is on. Results are posted to the main thread and wrapped with TrekMediaView
 * instances in a queue, and setView takes the next pair from that queue to display. A later
 * loadAd, whether from the app or the refresh timer, shows a queued ad first and only goes to the
 * network once the queue is empty. Attach and detach events, and lifecycle events when the context
 * is a FragmentActivity, drive pause, resume and destroy.
 */
package com.dalvovel.net.trek.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalvovel.net.dto.trek.request.AdBo
import com.dalvovel.net.dto.trek.request.Payload
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.extension.addObserverExt
import com.dalvovel.net.extension.removeObserverExt
import com.dalvovel.net.model.repository.trek.TrekRepository
import com.dalvovel.net.network.Resource
import com.dalvovel.net.network.RetrofitBuilder
import com.dalvovel.net.service.trek.TrekService
import com.dalvovel.net.trek.ads.controller.trek.TrekAdController
import com.dalvovel.net.trek.sealed.RefreshTime
import com.dalvovel.net.utils.DeviceUtils
import com.dalvovel.net.utils.TrekAdViewUtils
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import com.dalvovel.net.utils.UserInfoUtils
import com.dalvovel.net.utils.ViewStateTracker
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import java.util.concurrent.ConcurrentLinkedQueue

class TrekBannerAdView : ConstraintLayout, LifecycleEventObserver,
    View.OnAttachStateChangeListener {
    /**
     * Used only as the log tag for the attach, detach and destroy messages.
     */
    private var TAG = TrekBannerAdView::class.java.simpleName
    /**
     * Sent as part of every request built by getAdBo, so setPlaceUid must be called before loadAd;
     * otherwise the empty default is sent.
     */
    private var placeUid: String = ""
    private val trekAdController: TrekAdController
    private var lifeCycle: Lifecycle? = null
    private var trekAdListener: TrekAdListener? = null
    /**
     * Ads that have been fetched but not shown yet, each paired with the media view made for it;
     * setView consumes the pair at the head.
     */
    private var concurrentLinkedQueue: ConcurrentLinkedQueue<Pair<TrekNativeAd, TrekMediaView>> =
        ConcurrentLinkedQueue()
    private var refreshTime: RefreshTime = RefreshTime.REFRESH_TIME_15000_MS
    private var autoRefresh: Boolean = false
    private var preload: Boolean = false
    private var trekAdRequest: TrekAdRequest? = null
    private var currentTrekNativeAd: TrekNativeAd? = null
    private var viewStateTracker: ViewStateTracker? = null
    /**
     * Holds at most one pending refresh; it is replaced on every launch and set to null on every
     * cancel.
     */
    private var timerScope: CoroutineScope? = null

    constructor(context: Context) : super(context) {
        // One service goes through the logging OkHttp client and the other uses Retrofit's default
        // client, and the repository is given both.
        val trekService =
            Retrofit.Builder()
                .baseUrl("https://api.ads.example")
                .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
        val trekServiceNoCache =
            Retrofit.Builder()
                .baseUrl("https://api.ads.example")
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
        val trekRepository = TrekRepository(trekService, trekServiceNoCache)
        trekAdController = TrekAdController(trekRepository)
        // This stays null unless the context is a FragmentActivity, and then only attach and
        // detach events reach pause and resume.
        lifeCycle = (context as? FragmentActivity)?.lifecycle
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val trekService =
            Retrofit.Builder()
                .baseUrl("https://api.ads.example")
                .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
        val trekServiceNoCache =
            Retrofit.Builder()
                .baseUrl("https://api.ads.example")
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
        val trekRepository = TrekRepository(trekService, trekServiceNoCache)
        trekAdController = TrekAdController(trekRepository)
        lifeCycle = (context as? FragmentActivity)?.lifecycle
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        val trekService =
            Retrofit.Builder()
                .baseUrl("https://api.ads.example")
                .client(RetrofitBuilder.createOkHttpClient(RetrofitBuilder.loggingInterceptor))
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
        val trekServiceNoCache =
            Retrofit.Builder()
                .baseUrl("https://api.ads.example")
                .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(TrekService::class.java)
        val trekRepository = TrekRepository(trekService, trekServiceNoCache)
        trekAdController = TrekAdController(trekRepository)
        lifeCycle = (context as? FragmentActivity)?.lifecycle
    }

    /**
     * Cancelling the scope also cancels a delay that is still running, so the pending loadAd never
     * fires.
     */
    private fun cancelTimer() {
        timerScope?.cancel()
        timerScope = null
    }

    /**
     * The listener and controller are copied onto the ad here, so a listener set later through
     * setAdListener does not reach ads that are already queued.
     */
    private fun createView(trekNativeAd: TrekNativeAd) {
        trekNativeAd.trekAdListener = trekAdListener
        trekNativeAd.trekAdController = trekAdController

        val mediaView = TrekMediaView(context, null)
        // A generated id keeps each media view distinct in the layout.
        mediaView.id = generateViewId()
        concurrentLinkedQueue.offer(
            Pair(
                trekNativeAd,
                mediaView
            )
        )
    }

    /**
     * Builds the request body from device and user info, the mediation fields and content fields
     * of the request, and the current placeUid.
     */
    private fun getAdBo(trekAdRequest: TrekAdRequest): AdBo {
        return AdBo(
            DeviceUtils.device,
            UserInfoUtils.getUserInfo(),
            "android_5.0.8",
            "43".toInt(),
            trekAdRequest.getMediationVersion(),
            trekAdRequest.getMediationVersionCode(),
            placeUid,
            Payload(
                trekAdRequest.getCategory(),
                trekAdRequest.getContentUrl(),
                trekAdRequest.getContentTitle(),
                trekAdRequest.getMeta()
            )
        )
    }

    /**
     * A null request does nothing. Otherwise any earlier timer is cancelled first, so resume
     * followed by setView never leaves two refreshes pending.
     */
    private fun launchRefreshTimer(trekAdRequest: TrekAdRequest?) {
        trekAdRequest?.let {
            cancelTimer()
            if (autoRefresh) {
                timerScope = CoroutineScope(Dispatchers.Main + SupervisorJob()).apply {
                    launch {
                        // Each call to resume starts the full delay again instead of continuing a
                        // delay that was partly used up.
                        delay(refreshTime.ms)
                        loadAd(it)
                    }
                }
            }
        } ?: return
    }

    private val onTrekAdListener = object : TrekAdController.OnTrekAdListener {
        // TrekAdController calls back on Dispatchers.Default; the views are changed on the main thread.
        override fun onTrekAd(resource: Resource<TrekNativeAd>) { post { showAd(resource) } }

        private fun showAd(resource: Resource<TrekNativeAd>) {
            when (resource) {
                is Resource.Success -> {
                    resource.data?.let {
                        createView(it)
                        setView()
                    }
                }

                is Resource.Error -> {
                    resource.errorMessage?.let {
                        trekAdListener?.onAdFailedToLoad(it)
                    }
                }

                else -> {}
            }
        }

        override fun onTrekAds(resources: List<Resource<TrekNativeAd>>) { post { showAds(resources) } }

        // Ads are kept even when other results in the list failed. For example, one success and
        // one error give one queued and shown ad, and the error is not reported.
        private fun showAds(resources: List<Resource<TrekNativeAd>>) {
            if (resources.isNotEmpty()) {
                val trekNativeAds = mutableListOf<TrekNativeAd>()
                val errorMessages = mutableListOf<String>()

                resources.forEach {
                    it.data?.let {
                        trekNativeAds.add(it)
                    }
                }

                resources.forEach {
                    it.errorMessage?.let {
                        errorMessages.add(it)
                    }
                }

                // All ads are queued but only the first is shown. With preload, the second waits
                // for the next loadAd.
                if (trekNativeAds.isNotEmpty()) {
                    trekNativeAds.forEach {
                        createView(it)
                    }
                    setView()
                } else if (errorMessages.isNotEmpty()) {
                    // Only the first error is passed on, and only when no ad in the batch
                    // succeeded.
                    trekAdListener?.onAdFailedToLoad(errorMessages[0])
                }
            }
        }
    }

    private fun setView() {
        // The ad on screen and its tracker are torn down before the view is cleared, so the old ad
        // is not tracked after removal.
        currentTrekNativeAd?.let {
            TrekAdViewUtils.destroyAd(it)
            viewStateTracker?.destroy()
            viewStateTracker = null
        }

        removeAllViews()
        // When the queue is empty, the layout stays cleared, currentTrekNativeAd becomes null, and
        // no refresh is scheduled.
        val labeledAction = concurrentLinkedQueue.poll()
        currentTrekNativeAd = labeledAction?.first
        val adView = labeledAction?.second
        if (currentTrekNativeAd != null && adView != null) {
            val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )

            // Constraining all four sides to the parent centres the wrap-content ad view.
            layoutParams.leftToLeft = LayoutParams.PARENT_ID
            layoutParams.rightToRight = LayoutParams.PARENT_ID
            layoutParams.topToTop = LayoutParams.PARENT_ID
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID

            addView(adView, layoutParams)
            startViewTracker(currentTrekNativeAd!!, adView)
            trekAdListener?.onAdLoaded(currentTrekNativeAd!!)
            // Each successful display schedules the next refresh, so auto-refresh runs as a chain
            // of loadAd calls followed by setView.
            launchRefreshTimer(trekAdRequest)
        }
    }

    private fun startViewTracker(
        trekNativeAd: TrekNativeAd,
        trekMediaView: TrekMediaView
    ) {
        viewStateTracker = TrekAdViewUtils.createViewStateTracker(trekNativeAd)
        // setView has just cleared the layout and added the ad view, so the media view is the only
        // child registered here.
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            viewStateTracker?.addFriendlyObstruction(view)
        }

        viewStateTracker?.launchViewStateTracker(
            this,
            trekMediaView
        )
    }

    fun destroy() {
        cancelTimer()

        currentTrekNativeAd?.let {
            TrekAdViewUtils.destroyAd(it)
            viewStateTracker?.destroy()
            viewStateTracker = null
        }

        // Queued ads were never displayed, so only their media views are destroyed here.
        concurrentLinkedQueue.forEach {
            val adView = it.second
            adView.destroy()
        }
        concurrentLinkedQueue.clear()

        // Unregistering the lifecycle observer and the attach listener stops later events from
        // reaching this view.
        lifeCycle?.removeObserverExt(this)
        removeOnAttachStateChangeListener(this)
        Log.i(TAG, "Banner Ad destroy.")
    }

    fun getAutoRefresh(): Boolean = autoRefresh

    fun getPreload(): Boolean = preload

    fun getRefreshTime(): RefreshTime = refreshTime

    /**
     * Throws IllegalArgumentException when the SDK client id is empty.
     */
    fun loadAd(trekAdRequest: TrekAdRequest) {
        if(TrekSdkSettingsUtils.clientId.isEmpty()) {
            throw IllegalArgumentException("The Trek SDK was initialized incorrectly.")
        }

        // Removing before adding keeps a single attach listener registration across repeated loads
        // and timer refreshes.
        removeOnAttachStateChangeListener(this)
        addOnAttachStateChangeListener(this)
        lifeCycle?.addObserverExt(this)
        this.trekAdRequest = trekAdRequest
        // A preloaded ad is shown without a network call. With preload, requests alternate between
        // a fetch of two ads and a load served from the queue.
        if (concurrentLinkedQueue.isNotEmpty()) {
            setView()
            return
        }

        with(trekAdController) {
            setOnTrekAdListener(onTrekAdListener)
            if (preload) {
                // The second argument is the number of ads requested, which is the same as the
                // number of queue entries the batch can fill.
                postAds(getAdBo(trekAdRequest), 2)
            } else {
                postAd(getAdBo(trekAdRequest))
            }
        }
    }

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> resume()
            Lifecycle.Event.ON_PAUSE -> pause()
            // The view tears itself down when the activity is destroyed, so the owner does not
            // need to call destroy.
            Lifecycle.Event.ON_DESTROY -> destroy()
            else -> return
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        Log.i(TAG, "Banner Ad attached to window.")
        resume()
    }

    override fun onViewDetachedFromWindow(v: View) {
        Log.i(TAG, "Banner Ad detached from window.")
        pause()
    }

    /**
     * Stops viewability tracking and any pending refresh, and this is also called on detach from
     * the window.
     */
    fun pause() {
        viewStateTracker?.pause()
        cancelTimer()
    }

    /**
     * Restarts tracking and, when auto-refresh is on and a request has been made, schedules a new
     * refresh.
     */
    fun resume() {
        viewStateTracker?.resume()
        launchRefreshTimer(trekAdRequest)
    }

    fun setAdListener(trekAdListener: TrekAdListener?) {
        this.trekAdListener = trekAdListener
    }

    /**
     * This is read only when a timer is launched, so a change takes effect at the next setView or
     * resume.
     */
    fun setAutoRefresh(autoRefresh: Boolean) {
        this.autoRefresh = autoRefresh
    }

    fun setPlaceUid(placeUid: String) {
        this.placeUid = placeUid
    }

    fun setPreload(preload: Boolean) {
        this.preload = preload
    }

    fun setRefreshTime(refreshTime: RefreshTime) {
        this.refreshTime = refreshTime
    }
}
