/*
 * Serves as the WebView's client and owns a CatRunInitBridge exposed to page scripts. It pushes
 * host events into the page as calls to window.WebViewBridge.emit, covering parallax position,
 * intersection and display. On each page start it defines window.bridgeInit to call the bridge's
 * initBridge. On the first finish after a start, it reports onPageLoaded for ADM ads only. Links
 * with http addresses open in the browser and are reported as clicks.
 */
package com.dalvovel.net.trek.ads.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.trek.sealed.SrcShowField
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import java.util.concurrent.atomic.AtomicBoolean

class WebViewLoader(
    private val context: Context,
    private val dalvovelWebViewListener: DalvovelWebView.DalvovelWebViewListener?,
    private val webview: WebView,
    private val trekNativeAd: TrekNativeAd?,
) : WebViewClient() {
    private val TAG: String = WebViewLoader::class.java.simpleName

    private val isWebViewFinished = AtomicBoolean(false)
    private var catRunInitBridge: CatRunInitBridge? = null

    fun calculateRollingParallax(position: Int) {
        catRunInitBridge?.let {
            // Returns early only when a bridge exists and has parallax off; with no bridge, the
            // event is still sent.
            if (!it.isParallax) return
        }

        webview.evaluateJavascript(
            "javascript:window.WebViewBridge.emit('PARALLAX', { payload: {position: $position} })"
        ) {}
    }

    fun destroyWebView() {
        catRunInitBridge?.destroy()
    }

    fun intersecting(percent: Double) {
        // Any ratio above zero counts as intersecting: 0.25 sends true with ratio 0.25, while 0.0
        // sends false.
        val isIntersecting = percent > 0

        webview.evaluateJavascript(
            "javascript:window.WebViewBridge.emit('INTERSECTION', { payload: { isIntersecting: ${isIntersecting}, intersectionRatio: ${percent} } })"
        ) {}
    }

    fun notifyCatrunImpressionOccurred() {
        Log.i(TAG, "WebView impression.")
        webview.evaluateJavascript(
            "javascript:window.WebViewBridge.emit('ON_DISPLAY')"
        ) {}
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // getAndSet lets only the first finish after each start through, even if onPageFinished
        // fires several times.
        if (!isWebViewFinished.getAndSet(true)) {
            if (trekNativeAd?.mediaSrc?.srcShowField == SrcShowField.ADM.type) {
                dalvovelWebViewListener?.onPageLoaded()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Resetting here re-arms the one-time load report for the next page.
        isWebViewFinished.set(false)
        webview.evaluateJavascript(
            "javascript:window.bridgeInit = () => { $CATRUN_INIT_BRIDGE.initBridge(); }"
        ) {}
    }

    fun pauseWebView() {
        catRunInitBridge?.pause()
    }

    fun resumeWebView() {
        catRunInitBridge?.resume()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        // Non-http schemes are swallowed without opening anything or reporting a click.
        if (url.startsWith("http")) {
            TrekSdkSettingsUtils.openBrowser(context, url)
            dalvovelWebViewListener?.onClicked()
        }
        // Returning true for every URL keeps all navigation out of the WebView.
        return true
    }

    init {
        // The client is installed before the bridge, so the page-start hook is in place for the
        // first load.
        webview.webViewClient = this
        val bridge = CatRunInitBridge(context, dalvovelWebViewListener, webview)
        // Removing first leaves exactly one bridge under the name when another loader is built for
        // the same WebView.
        webview.removeJavascriptInterface(CATRUN_INIT_BRIDGE)
        webview.addJavascriptInterface(bridge, CATRUN_INIT_BRIDGE)
        catRunInitBridge = bridge
    }

    companion object {
        private const val CATRUN_INIT_BRIDGE: String = "CatRunInitBridge"
    }
}
