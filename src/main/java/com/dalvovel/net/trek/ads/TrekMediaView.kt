/*
 * Shows a native ad's media area, filling it with either a video player or a web view laid over a
 * background image holder. A call to load tears down any earlier content, then posts the sizing
 * and setup work to the given container view; that runnable and the view it went to are kept so
 * destroy can cancel it. When the chosen child reports ready, the background fades to transparent
 * over 300 ms, the animator listener installed at construction hides it, and trekMediaViewListener
 * gets the child view. pause, resume and destroy forward to both children whichever one is in use.
 */
package com.dalvovel.net.trek.ads

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalvovel.net.databinding.ViewDalvovelMediaBinding
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.extension.resize
import com.dalvovel.net.extension.setImage
import com.dalvovel.net.trek.ads.base.TrekBaseView
import com.dalvovel.net.trek.ads.vast.DalvovelPlayerView
import com.dalvovel.net.trek.ads.webview.DalvovelWebView

class TrekMediaView : TrekBaseView {

    interface TrekMediaViewListener {
        /**
         * The default body does nothing; the argument is whichever child, player or web view,
         * finished loading.
         */
        fun onLoaded(view: View) {}
    }

    /**
     * Assigned by init, which every constructor calls, so it is set before any other member can
     * use it.
     */
    internal lateinit var viewBinding: ViewDalvovelMediaBinding

    /**
     * The runnable and the view it was posted to are stored as a pair, so removeCallbacks in
     * destroy targets the same view's queue.
     */
    private var containerViewRunnable: Runnable? = null
    private var postedContainerView: View? = null

    private var TAG: String = TrekMediaView::class.java.simpleName

    /**
     * Passed only to the player view's initialize; the web view path does not use it.
     */
    private var customTrekMediaViewListener: CustomTrekMediaViewListener? = null
    internal var trekMediaViewListener: TrekMediaViewListener? = null

    fun setCustomTrekMediaViewListener(customTrekMediaViewListener: CustomTrekMediaViewListener?) {
        this.customTrekMediaViewListener = customTrekMediaViewListener
    }

    fun setTrekMediaViewListener(trekMediaViewListener: TrekMediaViewListener?) {
        this.trekMediaViewListener = trekMediaViewListener
    }

    //region Constructor
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }
    //endregion

    private fun init() {
        // Inflating with attachToRoot true adds the layout to this view, and its params are then
        // replaced: full width, content height, pinned to all four parent edges.
        viewBinding = ViewDalvovelMediaBinding
            .inflate(LayoutInflater.from(context), this, true).apply {
                root.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    .apply {
                        startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    }
            }

        tag = "TrekMediaView"

        // Installed once because the holder's animator is reused for every fade, so each fade-out
        // ends with the holder hidden.
        initAnimatorListener()
    }

    fun load(containerView: View, trekNativeAd: TrekNativeAd) {
        // Clears any earlier load first, removing its pending runnable and tearing down and hiding
        // both children.
        destroy()

        // Posting to the container delays the work until its queued layout has run, so
        // measuredWidth is not read as 0 when load is called before layout.
        containerViewRunnable = Runnable {
            // A BANNER takes the media source's own width and height; any other type takes the
            // container's measured width with the ad's aspect ratio.
            if (trekNativeAd.adType == "BANNER") {
                viewBinding.root.resize(trekNativeAd.mediaSrc.width, trekNativeAd.mediaSrc.height)
            } else {
                viewBinding.root.resize(containerView.measuredWidth, trekNativeAd.mediaContentAspectRatio)
            }

            viewBinding.backgroundHolder.setImage(trekNativeAd)

            // Only the chosen child is set VISIBLE; the other stays GONE from destroy.
            if (trekNativeAd.isVideoAd) {
                loadDalvovelPlayerView(trekNativeAd)
            } else {
                loadDalvovelWebView(trekNativeAd)
            }
        }.also {
            postedContainerView = containerView
            containerView.post(it)
        }
    }

    // region view lifecycle
    fun pause() {
        viewBinding.dalvovelPlayerView.pause()
        viewBinding.dalvovelWebView.pause()
    }

    fun resume() {
        viewBinding.dalvovelPlayerView.resume()
        viewBinding.dalvovelWebView.resume()
    }

    fun destroy() {
        // Removes the runnable only if it is still queued; nulling both fields afterwards makes a
        // repeated destroy leave callbacks alone.
        containerViewRunnable?.let { postedContainerView?.removeCallbacks(it) }
        postedContainerView = null
        containerViewRunnable = null

        viewBinding.dalvovelPlayerView.destroy()
        viewBinding.dalvovelWebView.destroy()

        // Everything is hidden so each load starts from the same state; the loader makes its own
        // child visible again.
        viewBinding.dalvovelPlayerView.visibility = View.GONE
        viewBinding.dalvovelWebView.visibility = View.GONE
        viewBinding.backgroundHolder.visibility = View.GONE
    }

    /**
     * Forwarded to the web view only.
     */
    fun notifyCatrunImpressionOccurred() {
        viewBinding.dalvovelWebView.notifyCatrunImpressionOccurred()
    }
    //endregion

    //region for outside sdk to add friendly obstruction
    fun addFriendlyObstruction(view: View) {
        // Registered with the player view only.
        viewBinding.dalvovelPlayerView.addFriendlyObstructionView(view)
    }
    //endregion

    //region private methods for build view
    private fun initAnimatorListener() {
        viewBinding.backgroundHolder.animate().setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) = Unit
            override fun onAnimationCancel(animation: Animator) = Unit
            override fun onAnimationRepeat(animation: Animator) = Unit
            override fun onAnimationEnd(animation: Animator) {
                viewBinding.backgroundHolder.visibility = View.GONE
            }
        })
    }

    private fun loadDalvovelPlayerView(trekNativeAd: TrekNativeAd) {
        viewBinding.dalvovelPlayerView.apply {
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                .apply {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                }
            visibility = View.VISIBLE

            // The listener is set before initialize so a readiness callback raised during
            // initialization is not lost.
            setDalvovelPlayerViewListener(object : DalvovelPlayerView.DalvovelPlayerViewListener {
                override fun onVideoReady() {
                    // Fades the holder to alpha 0 over 300 ms; the end callback from
                    // initAnimatorListener then sets it GONE.
                    viewBinding.backgroundHolder.animate().alpha(0f).also {
                        it?.duration = 300
                    }

                    trekMediaViewListener?.onLoaded(this@apply)
                }
            })

            initialize(trekNativeAd, customTrekMediaViewListener)
        }
    }

    private fun loadDalvovelWebView(trekNativeAd: TrekNativeAd) {
        viewBinding.dalvovelWebView.apply {
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                .apply {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                }
            visibility = View.VISIBLE

            setDalvovelWebViewListener(object : DalvovelWebView.DalvovelWebViewListener {
                override fun onPageLoaded() {
                    this@TrekMediaView.viewBinding.backgroundHolder.animate().alpha(0f).also {
                        it?.duration = 300
                    }

                    trekMediaViewListener?.onLoaded(this@apply)
                }

                // The click URL goes to the ad's controller; when that controller is null, the URL
                // is dropped.
                override fun onSendUrlClc(urlClcString: String) {
                    trekNativeAd.trekAdController?.getClickEvent(urlClcString)
                }

                override fun onClicked() {
                    // Notifies the ad's own listener if one is set, separately from the URL report
                    // above.
                    trekNativeAd.trekAdListener?.onAdClicked()
                }
            })

            // Called last, after layout, visibility and listener are in place, as with the player
            // view.
            loadAd(trekNativeAd)
        }
    }
    //endregion

}
