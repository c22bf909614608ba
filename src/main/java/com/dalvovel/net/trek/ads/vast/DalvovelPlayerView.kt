/*
 * Hosts a video ad in a PlayerView. initialize builds a PlayerLoader for a TrekNativeAd and, when
 * the ad yields a tag URI, starts the player and attaches an impression monitor whose visibility
 * callbacks drive play and pause. A transparent full-size overlay sends taps to the ad's click
 * logic, and a bottom-end volume icon switches audio focus through the loader. Both views are
 * recorded as friendly obstructions, which getAdOverlayInfos reports ahead of the superclass's own
 * list. destroy releases the player and cancels the monitor.
 */
package com.dalvovel.net.trek.ads.vast

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.multidex.MultiDex
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.trek.ads.CustomTrekMediaViewListener
import com.dalvovel.trek.impression.ImpressionListener
import com.dalvovel.trek.impression.ImpressionMonitor
import com.dalvovel.trek.impression.ImpressionTrackerFactory

class DalvovelPlayerView : PlayerView, ImpressionListener {

    private val TAG = DalvovelPlayerView::class.java.simpleName

    private val volumeImageView: ImageView = ImageView(context)
    private val clickOverlayView: View = View(context) // Invisible view for click detection

    private var playerLoader: PlayerLoader? = null
    private var impressionProvider: ImpressionMonitor? = null
    private var dalvovelPlayerViewListener: DalvovelPlayerViewListener? = null
    /**
     * Filled by addFriendlyObstructionView and placed ahead of the superclass entries in
     * getAdOverlayInfos.
     */
    private val friendlyObstructions = mutableListOf<AdOverlayInfo>()
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Every constructor calls this. Hiding the built-in controller leaves the custom overlay and
     * volume icon as the only touch targets, and the icon exists before initialize runs.
     */
    private fun init() {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        MultiDex.install(context)
        useController = false
        setVolumeImageView()
    }

    @OptIn(UnstableApi::class)
    private fun setVolumeImageView() {
        // addView throws if the child already has a parent, so the icon is detached first, and
        // removeView does nothing when it is not a child.
        removeView(volumeImageView)
        addView(volumeImageView)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM or Gravity.END
        params.setMargins(0, 0, 15, 15)
        volumeImageView.layoutParams = params
        volumeImageView.setImageResource(android.R.drawable.ic_lock_silent_mode)

        volumeImageView.setOnClickListener {
            val volume = playerLoader?.player?.volume
            // Only a volume of exactly 1f counts as unmuted. For example, 0f, or null when no
            // loader exists yet, takes the else branch and requests audio focus.
            if (volume == 1f) {
                playerLoader?.audioFocusChangeLoader?.releaseAbandonAudioFocus()
                Log.i(TAG, "Player muted.")
            } else {
                playerLoader?.audioFocusChangeLoader?.requestAudioFocus()
                Log.i(TAG, "Player not muted.")
            }
        }
        addFriendlyObstructionView(volumeImageView)
    }

    @OptIn(UnstableApi::class)
    private fun setupClickOverlay(trekNativeAd: TrekNativeAd) {
        // Remove existing overlay if it exists
        removeView(clickOverlayView)

        // Add the transparent overlay to capture clicks
        addView(clickOverlayView)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        clickOverlayView.layoutParams = params
        clickOverlayView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        clickOverlayView.setOnClickListener {
            triggerAdClick(trekNativeAd)
        }

        // Make sure the overlay is clickable
        clickOverlayView.isClickable = true

        // Add back volume button above the overlay
        removeView(volumeImageView)
        addView(volumeImageView)
        val volumeParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        volumeParams.gravity = Gravity.BOTTOM or Gravity.END
        volumeParams.setMargins(0, 0, 15, 15)
        volumeImageView.layoutParams = volumeParams
        volumeImageView.setImageResource(android.R.drawable.ic_lock_silent_mode)
        volumeImageView.setOnClickListener {
            val volume = playerLoader?.player?.volume
            if (volume == 1f) {
                playerLoader?.audioFocusChangeLoader?.releaseAbandonAudioFocus()
                Log.i(TAG, "Player muted.")
            } else {
                playerLoader?.audioFocusChangeLoader?.requestAudioFocus()
                Log.i(TAG, "Player not muted.")
            }
        }
        // Registered with its purpose as not visible, so the full-size transparent overlay is
        // reported as not hiding the ad.
        addFriendlyObstructionView(clickOverlayView)
        addFriendlyObstructionView(volumeImageView)
    }

    @OptIn(UnstableApi::class)
    fun addFriendlyObstructionView(friendlyObstructionView: View) {
        val obstruction = AdOverlayInfo.Builder(friendlyObstructionView, AdOverlayInfo.PURPOSE_NOT_VISIBLE)
            .setDetailedReason("Does not impact viewability")
            .build()
        friendlyObstructions.add(obstruction)
    }

    @OptIn(UnstableApi::class)
    fun destroy() {
        playerLoader?.releasePlayer()
        destroyImpressionTracker()
    }

    @OptIn(UnstableApi::class)
    override fun getAdOverlayInfos(): MutableList<AdOverlayInfo> {
        // Builds a new list on each call, with the friendly obstructions first and the superclass
        // entries after them.
        return (friendlyObstructions + super.getAdOverlayInfos()).toMutableList()
    }

    @OptIn(UnstableApi::class)
    fun initialize(trekNativeAd: TrekNativeAd, customTrekMediaViewListener: CustomTrekMediaViewListener?) {
        // Frees any player from an earlier initialize, so re-initializing does not leave two
        // players running.
        playerLoader?.releasePlayer()
        val loader = PlayerLoader(
            context,
            dalvovelPlayerViewListener,
            this,
            volumeImageView,
            trekNativeAd,
            customTrekMediaViewListener
        )
        // With a null URI the loader is still stored and the overlay still set up, but no player
        // or impression tracker starts.
        trekNativeAd.mediaSrc.getAdTagUri()?.let {
            loader.initializePlayer(it)
            launchImpressionTracker(this)
        }
        playerLoader = loader

        // Setup click handling
        setupClickOverlay(trekNativeAd)
    }

    private fun launchImpressionTracker(registerView: View) {
        // Cancels any earlier monitor so only one source delivers visibility callbacks.
        destroyImpressionTracker()
        ImpressionTrackerFactory().create(registerView).also { provider ->
            impressionProvider = provider
            // create may return null, and then no callbacks arrive and playback is never started
            // by visibility.
            provider?.withListener(this)?.attach()
        }
    }

    @OptIn(UnstableApi::class)
    private fun triggerAdClick(trekNativeAd: TrekNativeAd) {
        // Exceptions are logged and not rethrown. If executeAdClickLogic throws,
        // triggerVideoAdClick is skipped.
        try {
            // Use TrekNativeAd's built-in click handling logic
            trekNativeAd.executeAdClickLogic(context)
            playerLoader?.triggerVideoAdClick()
        } catch (e: Exception) {
            Log.e(TAG, "Error triggering ad click: ${e.message}", e)
        }
    }

    override fun onVisibleRangePercent(percent: Double) {
        // At 0.5 visible the ad plays, and at 0.49 it pauses. Repeated callbacks simply repeat the
        // call.
        if (percent >= 0.5) {
            play()
        } else {
            pause()
        }
    }

    private fun destroyImpressionTracker() {
        // Cancelling before clearing the field stops callbacks from reaching a player that destroy
        // has just released.
        impressionProvider?.cancel()
        impressionProvider = null
    }

    private fun play() {
        playerLoader?.playPlayer()
    }

    fun pause() {
        playerLoader?.pausePlayer()
    }

    /**
     * Does not start playback itself. It only asks the impression monitor to refresh.
     */
    fun resume() {
        impressionProvider?.refresh()
    }

    /**
     * initialize hands the current value to the new PlayerLoader, so a listener set afterwards
     * does not reach a loader that already exists.
     */
    fun setDalvovelPlayerViewListener(dalvovelPlayerViewListener: DalvovelPlayerViewListener?) {
        this.dalvovelPlayerViewListener = dalvovelPlayerViewListener
    }

    interface DalvovelPlayerViewListener {
        fun onVideoReady()
    }
}
