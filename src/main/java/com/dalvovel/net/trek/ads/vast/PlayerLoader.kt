/*
 * Plays a bundled raw video through an ExoPlayer whose media item carries the ad tag, so an IMA
 * ads loader inserts the ads locally. initializePlayer builds the ads loader, player and audio
 * focus helper, and must run before the play and pause calls do anything. The class listens to its
 * own player: on ready it notifies the view listener, and on end or error-free idle it releases
 * everything and builds again from the stored tag. Ad clicks, from IMA events or
 * triggerVideoAdClick, go to the media view listener with the ad's original URL.
 */
package com.dalvovel.net.trek.ads.vast

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dalvovel.net.R
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.trek.ads.CustomTrekMediaViewListener
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import java.util.Locale

/**
 * Builds an ExoPlayer with IMA ad insertion and rebuilds it whenever playback goes idle without an error or ends.
 */
class PlayerLoader(private val context: Context,
                   private val dalvovelPlayerViewListener: DalvovelPlayerView.DalvovelPlayerViewListener?,
                   private val styledPlayerView: PlayerView,
                   private val volumeImageView: ImageView,
                   private val trekNativeAd: TrekNativeAd,
                   private val customTrekMediaViewListener: CustomTrekMediaViewListener?): Player.Listener {

    private var TAG: String = PlayerLoader::class.java.simpleName
    var player: ExoPlayer? = null
    /**
     * Kept so each rebuild in onPlaybackStateChanged reuses the same ad tag.
     */
    private var adTagUri: Uri? = null
    var imaAdsLoader: ImaAdsLoader? = null
    var audioFocusChangeLoader: AudioFocusChangeLoader? = null

    /**
     * Only Traditional Chinese gets a suffix: zh with TW gives "zh_tw", while zh with CN stays
     * "zh".
     */
    private fun getLanguage(): String {
        var result: String = Locale.getDefault().language
        val country: String = Locale.getDefault().country

        // 如果是繁體中文，需要帶有國別
        if ((result == "zh" && country == "TW") or (result == "zh" && country == "tw")) {
            result += "_tw"
        }
        return result
    }

    fun initializePlayer(adTagUri: Uri) {
        this.adTagUri = adTagUri
        val imaSdkSettings: ImaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
            language = getLanguage()
        }
        // Only CLICKED events are handled, and they forward the ad's originalUrl; every other
        // event type is ignored.
        imaAdsLoader = ImaAdsLoader.Builder(context.applicationContext).setImaSdkSettings(imaSdkSettings)
            .setAdEventListener { adEvent: AdEvent ->
                when (adEvent.type) {
                    // 處理 CLICKED 事件
                    AdEvent.AdEventType.CLICKED -> customTrekMediaViewListener?.onVideoAdClick(trekNativeAd.originalUrl)
                    else -> {}
                }
            }.build()

        styledPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

        val defaultDataSourceFactory = DefaultDataSource.Factory(context.applicationContext)
        // The provider lambda reads the imaAdsLoader field each time it is invoked, and the player
        // view is passed for the ad UI.
        val defaultMediaSourceFactory = DefaultMediaSourceFactory(defaultDataSourceFactory).setLocalAdInsertionComponents(
            { imaAdsLoader },
            styledPlayerView
        )
        player = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(defaultMediaSourceFactory)
            .build()
        styledPlayerView.player = player

        // Links the ads loader to the new player before prepare is called below.
        imaAdsLoader?.setPlayer(player)

        // Builds an android.resource URI from the package name and the numeric id of the raw
        // black_video resource.
        val videoUri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.packageName)
            .appendPath(R.raw.black_video.toString())
            .build()

        // The ad tag is attached as the item's ads configuration, so the ads loader requests ads
        // for this content.
        val mediaItem: MediaItem = MediaItem.Builder()
            .setUri(videoUri)
            .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(adTagUri).build())
            .build()


        player?.apply {
            setMediaItem(mediaItem)
            addListener(this@PlayerLoader)
            prepare()
            // The player is prepared but left paused; playPlayer starts it.
            setPlayWhenReady(false)

            // A new audio focus helper is made for each player, since releasePlayer destroys the
            // old one.
            audioFocusChangeLoader = AudioFocusChangeLoader(context,player,volumeImageView)

            Log.i(TAG,"Player initialized.")
        }
    }

    /**
     * IDLE without a playback error and ENDED both tear down and rebuild from the stored adTagUri. This replaces the
     * player, ads loader and audio helper, so the ad loads again.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when(playbackState) {
            Player.STATE_IDLE -> {
                // When idle follows an error there is no rebuild; onPlayerError only gives up
                // audio focus.
                if (player?.playerError == null) {
                    releasePlayer()
                    adTagUri?.let { initializePlayer(it) }
                }
            }
            Player.STATE_READY -> {
                dalvovelPlayerViewListener?.onVideoReady()
            }
            Player.STATE_ENDED -> {
                customTrekMediaViewListener?.onVideoAdEnded()
                releasePlayer()
                adTagUri?.let { initializePlayer(it) }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        audioFocusChangeLoader?.releaseAbandonAudioFocus()
    }

    fun pausePlayer() {
        // isPlaying is null when there is no player, so this returns early unless a player exists
        // and is playing.
        val currentPlaying = player?.isPlaying()
        if (player == null || currentPlaying != true) {
            return
        }
        audioFocusChangeLoader?.releaseAbandonAudioFocus()
        player?.setPlayWhenReady(false)
        Log.i(TAG,"Player paused.")
    }

    fun playPlayer() {
        val currentPlaying = player?.isPlaying()
        // currentPlaying != false covers both null and true, so only an existing, stopped player
        // is started.
        if (player == null || currentPlaying != false) {
            return
        }
        player?.setPlayWhenReady(true)
        Log.i(TAG,"Player played.")
    }

    fun releasePlayer() {
        // Gives up audio focus first, but only if the player is playing at this point.
        pausePlayer()
        audioFocusChangeLoader?.destroy()
        // The ads loader is detached from the player before it is released, then the field is
        // cleared.
        imaAdsLoader?.apply {
            setPlayer(null)
            release()
            imaAdsLoader = null
        }
        player?.apply {
            // Removing the listener before release means this class gets no further state
            // callbacks from the old player.
            removeListener(this@PlayerLoader)
        }?.release()
        player = null
        Log.i(TAG,"Player released.")
    }

    fun triggerVideoAdClick() {
        // Errors thrown by the listener are logged here and not passed on to the caller.
        try {
            customTrekMediaViewListener?.onVideoAdClick(trekNativeAd.originalUrl)
        } catch (e: Exception) {
            Log.e(TAG, "Error triggering video ad click: ${e.message}", e)
        }
    }

}
