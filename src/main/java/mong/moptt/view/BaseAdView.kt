/*
 * Base for native ad layouts: it fills the ad_media container, toggles child visibility and sizes
 * the media by aspect ratio. getMediaView builds an ImageView, loads the URL with Glide and passes
 * it to attachMediaView. updateAspectRatio then sizes that container through its ConstraintLayout
 * dimension ratio. onCtaStateChanged reapplies the subclass's orientation layout and calls its
 * hideCta. Touch down and release post snackbar dismiss and recovery events on the event bus.
 */
package mong.moptt.view

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads.NativeAdViewBinder
import com.bumptech.glide.Glide
import mong.moptt.EventBusWrapper
import mong.moptt.R
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import support.Assertions

abstract class BaseAdView(context: Context, attrs: AttributeSet?, defStyle: Int) : FrameLayout(context, attrs, defStyle) {
    /**
     * Starts at 0, so the first updateAspectRatio call always applies, because a computed ratio is
     * at least 16/9.
     */
    private var aspectRatio: Float = 0f

    open fun onOrientationChanged(orientation: Int) = Unit

    fun getMediaView(url: String?): ImageView {
        return ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            url?.let {
                // A context that is not an Activity still loads. Only a destroyed Activity skips
                // the Glide request, which leaves an empty image view that is still attached.
                if ((this@BaseAdView.context as? Activity)?.isDestroyed != true) {
                    Glide.with(this).load(it).transition(DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            attachMediaView(this)
        }
    }


    fun attachMediaView(view: View) {
        Assertions.checkSoft(supportMediaContent)
        // addView throws for a child that already has a parent, so the view is detached first.
        view.parent?.let {
            (it as ViewGroup).removeView(view)
        }
        mediaViewContainer!!.apply {
            removeAllViews()
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(view)
        }
    }

    /**
     * Looked up on each access. It is null when the layout lacks R.id.ad_media, which the !! uses
     * below require.
     */
    val mediaViewContainer: ViewGroup?
        get() = findViewById(R.id.ad_media)

    val supportMediaContent: Boolean
        get() = mediaViewContainer != null

    fun hideView(@IdRes viewId: Int) {
        findViewById<View>(viewId)?.apply {
            visibility = View.GONE
        }
    }

    fun showView(view: View) {
        view.apply {
            visibility = View.VISIBLE
        }
    }

    fun updateAspectRatio(width: Float, height: Float) {
        Assertions.checkSoft(supportMediaContent)

        // The media is never narrower than 16:9
        val newAspectRatio = maxOf(width / height, 16f / 9)

        // Example: 4x3 media gives 1.33, which is raised to 1.78, while 2x1 stays 2.0. An
        // unchanged ratio leaves the layout params alone.
        if (newAspectRatio == aspectRatio) {
            return
        }
        aspectRatio = newAspectRatio
        (mediaViewContainer as? LimitAspectRatioFrameLayout)?.maxAspectRatio = 0f
        mediaViewContainer!!.let {
            (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                // Height 0 with a dimensionRatio lets ConstraintLayout derive the height from the
                // width, e.g. "2.0:1" on 1080 px gives 540 px. The cast requires a
                // ConstraintLayout parent, and the 0 maximum set just before lifts any
                // LimitAspectRatioFrameLayout cap.
                this.height = 0
                dimensionRatio = "$newAspectRatio:1"
            }
        }
    }

    fun setTextViewText(@IdRes textViewId: Int, text: CharSequence?, goneIfNotSet: Boolean) {
        setTextOrHide(findViewById(textViewId), text, goneIfNotSet)
    }

    fun setTextOrHide(adView: TextView?, text: CharSequence?, goneIfNotSet: Boolean) {
        adView?.apply {
            // Null and empty text both hide the view: GONE frees its space, INVISIBLE keeps it.
            if (!TextUtils.isEmpty(text)) {
                showView(this)
                setText(text)
            } else {
                if (goneIfNotSet) {
                    visibility = View.GONE
                } else {
                    visibility = View.INVISIBLE
                }
            }
        }
    }

    open fun onCtaStateChanged(withCTA: Boolean) {
        onOrientationChanged(context.resources.configuration.orientation)

        if (!withCTA) {
            hideCta()
        }
    }

    abstract fun hideCta()

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Events are only observed here, and super still dispatches them to children.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> EventBusWrapper.getInstance().post(SnackbarDismissEvent())
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> EventBusWrapper.getInstance().post(SnackbarRecoveryEvent())
        }
        return super.dispatchTouchEvent(event)
    }

    fun <T : View> findAdView(@IdRes viewId: Int, adItem: NativeAdViewBinder, type: Class<T>): T? {
        // The view is hidden here first, so a binder view without this id returns null and this
        // one stays GONE. A found view of the wrong type makes Class.cast throw.
        hideView(viewId)
        return adItem.view
                .findViewById<View>(viewId)
                ?.let {
                    showView(it)
                    type.cast(it)
                }
    }
}
