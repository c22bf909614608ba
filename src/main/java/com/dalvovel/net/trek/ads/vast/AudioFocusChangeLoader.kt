/*
 * Keeps an ExoPlayer's volume and a speaker icon in step with Android audio focus. Construction
 * builds a transient-gain focus request on API 26+ and starts muted. requestAudioFocus asks for
 * focus and unmutes only when focus is granted at once, while onAudioFocusChange mutes on loss and
 * unmutes on gain. releaseAbandonAudioFocus gives focus back and mutes, and destroy does the same,
 * then drops the request. Every path ends in setMuted, which changes the icon and the player
 * volume together.
 */
package com.dalvovel.net.trek.ads.vast

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer

class AudioFocusChangeLoader(private val context: Context,
                             private val player: ExoPlayer?,
                             private val volumeImageView: ImageView
): AudioManager.OnAudioFocusChangeListener {
    private var TAG: String = AudioFocusChangeLoader::class.java.simpleName

    private var audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Last result of requestAudioFocus. It is -1 before any request, or on API 26+ when no request
     * object exists.
     */
    private var focusRequest: Int = -1
    private var audioAttributes: AudioAttributes? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    init {
        initializeAbandonAudioFocus()
    }

    private fun initializeAbandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // Accepts delayed gain, so the system may answer DELAYED. In that case
            // requestAudioFocus leaves the player muted, and onAudioFocusChange unmutes it once
            // focus arrives.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes!!)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build()
        }
        // Starts muted on every API level, so nothing is heard before focus is granted.
        setMuted(true)
    }

    fun destroy() {
        releaseAbandonAudioFocus()
        audioAttributes = null
        audioFocusRequest = null
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                //記得將音量調整為 0
                setMuted(true)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                //記得將音量調整為 0
                setMuted(true)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                //記得將音量調整為 1
                setMuted(false)
            }
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                //記得將音量調整為 1
                setMuted(false)
            }
        }
    }

    fun releaseAbandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After destroy the request is null, so on API 26+ nothing is abandoned and only the
            // mute below runs.
            audioFocusRequest?.let { request ->
                audioManager.abandonAudioFocusRequest(request)
            }
        } else {
            audioManager.abandonAudioFocus(this)
        }
        setMuted(true)
    }

    fun requestAudioFocus() {
        focusRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.requestAudioFocus(it) } ?: -1
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
        // DELAYED and FAILED results leave the current mute state as it is.
        if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            setMuted(false)
        }
    }

    /**
     * Sets volume to 1 or 0 along with the matching system drawable. A null player only updates
     * the icon.
     */
    fun setMuted(isMute: Boolean) {
        if (!isMute) {
            volumeImageView.setImageDrawable(
                ContextCompat.getDrawable(context, android.R.drawable.ic_lock_silent_mode_off)
            )
            player?.volume = 1f
        } else {
            volumeImageView.setImageDrawable(
                ContextCompat.getDrawable(context, android.R.drawable.ic_lock_silent_mode)
            )
            player?.volume = 0f
        }
    }
}
