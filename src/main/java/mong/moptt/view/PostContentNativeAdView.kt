/*
 * Native ad view that inflates its own layout and sets the media container's width to match the
 * screen orientation. It registers on the event bus only while attached, so ScreenOrientationEvent
 * posts reach it on the main thread and resize the media, and the bus keeps no reference to a
 * detached view. CTA styling and hiding build on the base class's onCtaStateChanged.
 */
package mong.moptt.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import events.ScreenOrientationEvent
import mong.moptt.EventBusWrapper
import mong.moptt.R
import mong.moptt.extensions.setThemedRoundedBackground
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class PostContentNativeAdView(context: Context, attrs: AttributeSet?, defStyle: Int) : BaseAdView(context, attrs, defStyle) {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        LayoutInflater.from(context).inflate(R.layout.native_post_content_ad_view, this, true)
        // Full width, with the height wrapped to the content.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCtaStateChanged(withCTA: Boolean) {
        super.onCtaStateChanged(withCTA)
        // The base call has already hidden an absent CTA, so only a present CTA gets the themed
        // rounded background.
        if (withCTA) {
            val callToAction: View = findViewById(R.id.ad_call_to_action)
            callToAction.setThemedRoundedBackground()
        }
    }

    override fun hideCta() {
        findViewById<View>(R.id.ad_call_to_action).visibility = View.GONE
    }

    override fun onOrientationChanged(orientation: Int) {
        val mediaContainer = findViewById<View>(R.id.ad_media_container)
        // In landscape the media takes half of the longer screen side
        val mediaWidth = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            with(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
                with(DisplayMetrics()) {
                    defaultDisplay.getMetrics(this)
                    // Example: a 2400 by 1080 screen gives 1200 px, whichever side is currently
                    // the wider one.
                    maxOf(widthPixels, heightPixels) / 2
                }
            }
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Assigning the params back, not just editing them, makes the view request a new layout.
        mediaContainer.layoutParams = mediaContainer.layoutParams.apply {
            width = mediaWidth
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBusWrapper.getInstance().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusWrapper.getInstance().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScreenOrientationChanged(event: ScreenOrientationEvent) {
        onOrientationChanged(event.orientation)
    }
}
