/*
 * A FrameLayout base for native ad layouts that shows or hides its child views, sets text, and
 * places image or video views in a media container whose aspect ratio it controls. All media goes
 * through attachToMediaContainer, which expects a child with id ad_mediaview_container;
 * updateAspectRatio uses the same container and caches the last ratio it applied. Touch down and
 * up/cancel are posted to EventBus before normal dispatch. refreshOrientation drives two empty
 * hooks that subclasses override.
 */
package mong.moptt.view

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlin.math.max
import mong.moptt.EventBus
import mong.moptt.R
import mong.moptt.ads.item.AdItem
import mong.moptt.analytics.AdAnalytics

open class NativeAdView : FrameLayout {

    /**
     * Last ratio applied by updateAspectRatio; it starts at 0, so the first call always applies a
     * ratio.
     */
    private var aspectRatio = 0f

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun hideViewById(viewId: Int) {
        val view = findViewById<View>(viewId)
        view?.visibility = View.GONE
    }

    fun createImageView(url: String?): ImageView {
        val iv = ImageView(context)
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        if (url != null) {
            val activity = context as? Activity
            // A context that is not an Activity always loads; a destroyed Activity skips the Glide
            // request.
            if (activity == null || !activity.isDestroyed)
                Glide.with(iv)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv)
        }
        // Runs even when url is null, so an empty ImageView still replaces the current media.
        attachToMediaContainer(iv)
        return iv
    }

    open fun onOrientationChanged(orientation: Int) {}

    open fun onCollapsed() {}

    /**
     * onCollapsed runs only when the orientation did not change.
     */
    open fun refreshOrientation(wasOrientationChanged: Boolean) {
        onOrientationChanged(context.resources.configuration.orientation)
        if (!wasOrientationChanged) {
            onCollapsed()
        }
    }

    /**
     * The local view with this id is hidden first and stays hidden if the item's view lacks the
     * id; clazz.cast throws if the found view is not a T.
     */
    fun <T : View> findAdView(id: Int, item: AdItem, clazz: Class<T>): T? {
        hideViewById(id)
        val view = item.getView().findViewById<View>(id)
        if (view != null) {
            showView(view)
            return clazz.cast(view)
        }
        return null
    }


    val mediaViewContainer: ViewGroup?
        get() = findViewById(R.id.ad_mediaview_container)

    val supportMediaContent: Boolean
        get() = mediaViewContainer != null

    fun updateAspectRatio(width: Float, height: Float) {
        AdAnalytics.assertTrue(mediaViewContainer != null)
        // never narrower than 16:9
        val newRatio = max(width / height, 1.7777778f)
        // On a change, the container's max-ratio limit is set to 0 and the new ratio is written
        // into its constraint params.
        if (newRatio != aspectRatio) {
            aspectRatio = newRatio
            (mediaViewContainer as? LimitAspectRatioFrameLayout)?.setMaxAspectRatio(0f)
            (mediaViewContainer!!.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "$aspectRatio:1"
            // A height of 0 makes ConstraintLayout compute the height from dimensionRatio, such as
            // "2.0:1".
            mediaViewContainer!!.layoutParams.height = 0
        }
    }

    fun setTextById(viewId: Int, text: CharSequence?, hideOnEmpty: Boolean) {
        setTextOrHide(findViewById(viewId), text, hideOnEmpty)
    }

    fun setTextOrHide(tv: TextView?, text: CharSequence?, hideOnEmpty: Boolean) {
        if (tv == null) return
        // isEmpty is true for both null and zero-length text.
        if (!TextUtils.isEmpty(text)) {
            showView(tv)
            tv.text = text
        } else
            if (hideOnEmpty)
                // GONE frees the space in the layout, while INVISIBLE keeps it.
                tv.visibility = View.GONE
            else
                tv.visibility = View.INVISIBLE
    }

    fun attachToMediaContainer(videoView: View) {
        val mediaViewContainer = mediaViewContainer
        AdAnalytics.assertTrue(mediaViewContainer != null)
        val vvParent: ViewParent?
        vvParent = videoView.parent

        // A view can have only one parent, and addView would throw if it were still attached
        // elsewhere.
        if (vvParent != null) {
            (vvParent as ViewGroup).removeView(videoView)
        }
        // The container holds one media view at a time.
        mediaViewContainer!!.removeAllViews()
        videoView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mediaViewContainer.addView(videoView)
    }

    fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> EventBus.getInstance().post(NativeAdTouchDownEvent())
            // Other actions, such as MOVE, post nothing, and every event is still passed to super.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> EventBus.getInstance().post(NativeAdTouchUpEvent())
        }
        return super.dispatchTouchEvent(ev)
    }

}
