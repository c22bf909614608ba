/*
 * Shows a web ad inside this constraint view by creating one BaseWebView child per load and
 * handing it to a WebViewLoader. Each load calls destroy first, so the previous WebView, loader
 * and impression tracker are torn down before the new ones exist. loadAd picks the HTML, ADM or
 * URL source and then attaches an impression tracker to the WebView. The tracker reports
 * visibility back through onRatio and onVisibleRangePercent, which drive the loader's parallax,
 * pause and resume. The listener must be set before loading, because each loader keeps the
 * listener value it was built with.
 */
package com.dalvovel.net.trek.ads.webview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dalvovel.net.databinding.ViewDalvovelWebBinding
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.trek.ads.base.BaseWebView
import com.dalvovel.net.trek.ads.base.TrekBaseView
import com.dalvovel.net.trek.sealed.SrcShowField
import com.dalvovel.trek.impression.ImpressionListener
import com.dalvovel.trek.impression.ImpressionTrackerFactory

/**
 * Dalvovel Web View: display web response ad
 */
class DalvovelWebView : TrekBaseView, ImpressionListener {

    private val TAG = DalvovelWebView::class.java.simpleName

    lateinit var viewBinding: ViewDalvovelWebBinding

    private var webViewLoader: WebViewLoader? = null
    private var webview: BaseWebView? = null


    /**
     * Nullable [DalvovelWebViewListener]
     */
    private var dalvovelWebViewListener: DalvovelWebViewListener? = null

    /**
     * Constructor: default
     * Params: override all constructors
     */
    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Constructor: default
     * Params: override all constructors
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Constructor: default
     * Params: override all constructors
     */
    constructor(
        context: Context, attrs: AttributeSet?, defStyle: Int
    ) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Destroy ImpressionProvider
     */
    private fun destroyImpressionTracker() {
        // Cancel before clearing the field so the old tracker stops sending ratio and visibility
        // callbacks to this view.
        impressionProvider?.cancel()
        impressionProvider = null
    }

    /**
     * Init: viewbinding
     */
    private fun init() {
        // Inflated straight into this view, with the root pinned to all four parent edges so it
        // fills the view.
        viewBinding = ViewDalvovelWebBinding
            .inflate(LayoutInflater.from(context), this, true)
        viewBinding.root.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
        }
    }

    /**
     * Init: web view
     */
    private fun initWebView(trekNativeAd: TrekNativeAd? = null) {
        trekNativeAd?.impressionListener = this
        // Clears any earlier WebView, loader and tracker, so at most one WebView child is live at
        // a time.
        destroy()
        val view = BaseWebView(context)
        addView(view, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
        })

        // The loader takes the current listener value; a listener set after this call does not
        // reach this loader.
        webViewLoader = WebViewLoader(
            context,
            dalvovelWebViewListener,
            view,
            trekNativeAd
        )
        this.webview = view
    }

    /**
     * Start: impressionTracker
     */
    private fun launchImpressionTracker(registerView: View) {
        destroyImpressionTracker()

        val impression = ImpressionTrackerFactory()
            .create(registerView)

        impressionProvider = impression

        impressionProvider
            ?.withListener(this)
            ?.attach()
    }

    /**
     * WebView destroy
     */
    fun destroy() {
        destroyImpressionTracker()
        webViewLoader?.destroyWebView()
        // Loads an empty page, then detaches the view before destroy, so the WebView is no longer
        // attached when it is destroyed.
        webview?.loadDataWithBaseURL(
            null, "", "text/html", "utf-8", null
        )
        webview?.clearHistory()

        (webview?.parent as? ViewGroup)?.removeView(webview)
        webview?.destroy()
        // After this, the null-safe calls in pause, loadAd and the loaders do nothing until
        // initWebView creates a new WebView.
        webview = null
        removeAllViews()
    }

    /**
     * WebView load trek native ad (web response)
     *
     * @param trekNativeAd [TrekNativeAd]
     */
    fun loadAd(trekNativeAd: TrekNativeAd) {
        initWebView(trekNativeAd)

        val mediaSrc = trekNativeAd.mediaSrc

        val adm = mediaSrc.adm
        val widgetUrl = mediaSrc.widgetUrl
        val widgetHtml = mediaSrc.widgetHtml
        val srcShowField = mediaSrc.srcShowField

        // HTML loads widgetHtml and ADM loads adm; URL and every other value load widgetUrl. A
        // null source becomes an empty string.
        if (srcShowField == SrcShowField.HTML.type) {
            webview?.loadDataWithBaseURL(
                null, widgetHtml.orEmpty(), "text/html", "UTF-8", null
            )
        } else if (srcShowField == SrcShowField.ADM.type) {
            webview?.loadDataWithBaseURL(
                null, adm.orEmpty(), "text/html", "UTF-8", null
            )
        } else if (srcShowField == SrcShowField.URL.type) {
            webview?.loadUrl(widgetUrl.orEmpty())
        } else {
            webview?.loadUrl(widgetUrl.orEmpty())
        }

        // initWebView has just set webview, so the tracker normally watches the WebView; this view
        // is only a fallback.
        launchImpressionTracker(webview ?: this)
    }

    /**
     * WebView load HTML string
     *
     * @param loadHtmlString [String]
     */
    fun loadHtmlAd(loadHtmlString: String) {
        // An empty string returns before initWebView, so the WebView already shown stays loaded.
        // Unlike loadAd, this path starts no impression tracker.
        if (loadHtmlString.isEmpty()) return
        initWebView()
        webview?.loadDataWithBaseURL(
            null, loadHtmlString, "text/html", "UTF-8", null
        )
    }

    /**
     * WebView load URL string
     *
     * @param loadUrlString [String]
     */
    fun loadUrlAd(loadUrlString: String) {
        if (loadUrlString.isEmpty()) return
        initWebView()
        webview?.loadUrl(loadUrlString)
    }

    /**
     * WebView resume
     */
    fun resume() {
        // Only refreshes the tracker; the WebView itself resumes when onVisibleRangePercent next
        // reports a visible range.
        impressionProvider?.refresh()
    }

    /**
     * WebView pause
     */
    fun pause() {
        webViewLoader?.pauseWebView()
    }

    /**
     * Set up [DalvovelWebViewListener]
     *
     * @param dalvovelWebViewListener [DalvovelWebViewListener]
     */
    fun setDalvovelWebViewListener(dalvovelWebViewListener: DalvovelWebViewListener) {
        this.dalvovelWebViewListener = dalvovelWebViewListener
    }

    /**
     * Override: impression provider listener
     */
    override fun onImpression(view: View) {
        super.onImpression(view)
    }

    /**
     * Override: impression provider listener
     */
    override fun onRatio(ratio: Double) {
        // The ratio is scaled to a whole percent and truncated, so 0.456 becomes 45.
        webViewLoader?.calculateRollingParallax(
            (ratio * 100).toInt()
        )
    }

    /**
     * Override: impression provider listener
     */
    override fun onVisibleRangePercent(percent: Double) {
        // Only the range (0, 1] resumes: 0.3 resumes, while 0.0 pauses, as would any value above
        // 1.0.
        if (percent > 0.0 && percent <= 1.0) {
            webViewLoader?.resumeWebView()
        } else {
            pause()
        }

        // The raw percent is passed on in both branches, after the resume or pause.
        webViewLoader?.intersecting(percent)
    }

    /**
     * notify already had impression
     */
    fun notifyCatrunImpressionOccurred() {
        webViewLoader?.notifyCatrunImpressionOccurred()
    }

    /**
     * DalvovelWebViewListener
     */
    interface DalvovelWebViewListener {

        /**
         * Callback: webview load completed
         */
        fun onPageLoaded()

        /**
         * Callback: webview clicked event is occurred
         */
        fun onClicked()

        /**
         * Callback: catrun action (conversion)
         *
         * @param urlClcString [String]
         */
        fun onSendUrlClc(urlClcString: String)
    }
}
