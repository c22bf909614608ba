/*
 * Ties one native ad to a view-state tracker. setNativeAd tears down any earlier ad, then launches
 * a tracker with this view and the media view given earlier. pause, resume and destroy act only
 * through that tracker.
 */
package com.dalvovel.net.trek.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.trek.ads.base.TrekBaseView
import com.dalvovel.net.utils.TrekAdViewUtils
import com.dalvovel.net.utils.ViewStateTracker

/**
 * 用來載入前一層傳進來的廣告, 負責管理 View 的 LifeCycle
 */
class TrekNativeAdView : TrekBaseView {
    private var TAG: String = TrekNativeAdView::class.java.simpleName
    /**
     * Null before setNativeAd and after destroy(), so pause and resume then do nothing.
     */
    private var viewStateTracker: ViewStateTracker? = null

    private var trekNativeAd: TrekNativeAd?= null
    private var trekMediaView: TrekMediaView?= null

    //region Constructor
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    //endregion

    fun pause() {
        this.viewStateTracker?.pause()
    }

    fun resume() {
        this.viewStateTracker?.resume()
    }

    fun destroy() {
        // Does nothing if no ad was ever set; the ad reference is kept after this runs.
        trekNativeAd?.also { adModel ->
            TrekAdViewUtils.destroyAd(adModel)
            viewStateTracker?.destroy()
            viewStateTracker = null
        }
    }

    /**
     * Must come before setNativeAd, since the media view is read only when the tracker launches.
     */
    fun setTrekMediaView(trekMediaView: TrekMediaView?) {
        this.trekMediaView = trekMediaView
    }

    fun setNativeAd(trekNativeAd: TrekNativeAd, friendlyObstructionViews: List<View> = emptyList()) {
        destroy()

        this.trekNativeAd = trekNativeAd

        viewStateTracker = TrekAdViewUtils.createViewStateTracker(trekNativeAd).apply {
            // Obstructions are added before launch; the default empty list adds none.
            friendlyObstructionViews.forEach { addFriendlyObstruction(it) }
            launchViewStateTracker(this@TrekNativeAdView, trekMediaView)
        }
    }
}
