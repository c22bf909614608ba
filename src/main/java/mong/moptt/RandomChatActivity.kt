/*
 * Hosts an anonymous one-to-one chat web page in a WebView. On first launch an intro dialog is
 * shown once; after that the age gate runs, and loadAppEntry loads the server's entry page with
 * app headers. The page calls back through WebAppBridge, exposed to JavaScript as
 * "appInterfaceKt", to close the screen or open external URLs. File uploads go through
 * PhotoPicker: onShowFileChooser stores the page's callback, and picker results or a dismissed
 * menu end in deliverFileResult, which answers and clears it. Main-frame load failures hide the
 * WebView and show a dialog that finishes the activity.
 */
package mong.moptt

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ansi.DialogHelper
import app.ansi.ThemeManager
import app.imgur.PhotoPicker
import java.util.HashMap
import mong.moptt.view.AgeGate

class RandomChatActivity : MoPttActivity(), PhotoPicker.Callback {
    /**
     * Set in onCreate; the methods that use it assume it is already set.
     */
    internal var webView: WebView? = null

    private var legacyFileCallback: ValueCallback<Uri>? = null
    /**
     * File chooser callback from the page, pending until a picker result or a cancel is delivered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Reset to false whenever the picker's context menu opens and set to true when an item is
     * chosen, so onContextMenuClosed can tell a dismissed menu from a selection.
     */
    private var itemSelected: Boolean = false

    override fun onImageSelected(uri: Uri) {
        deliverFileResult(uri)
    }

    override fun onPickFailed() {
        deliverFileResult(null)
    }

    /**
     * Answers whichever callback is pending, preferring the array form; null tells the page the
     * choice was cancelled. Each callback is cleared after use, so a later result or cancel does
     * not call it a second time.
     */
    private fun deliverFileResult(uri: Uri?) {
        if (fileCallback != null) {
            fileCallback!!.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            fileCallback = null
        } else if (legacyFileCallback != null) {
            legacyFileCallback!!.onReceiveValue(uri)
            legacyFileCallback = null
        }
    }

    override fun getPermissionHandler(): PhotoPicker {
        return contextMenuHelper
    }

    internal val contextMenuHelper: PhotoPicker

    init {
        // This activity is both the picker's host and its result callback.
        this.contextMenuHelper = PhotoPicker(this, this)
        this.contextMenuHelper.setContextMenuListener({ menu, v, menuInfo -> this@RandomChatActivity.itemSelected = false })
    }

    /**
     * Headers identify the app version and platform; the same version string is appended to the
     * user agent in onCreate.
     */
    private fun loadAppEntry() {
        val headers = HashMap<String, String>()
        headers["X-MoPtt-App-Version"] = "2026101300"
        headers["X-MoPtt-App-Platform"] = "Android"
        webView!!.loadUrl(ServerList.getInstance().randomChatServer + "/appEntry", headers)
    }

    inner class WebAppBridge {
        @JavascriptInterface
        fun exit() {
            // JavaScript interface methods run off the UI thread, so the WebView teardown is
            // posted to the WebView's thread.
            webView!!.post { closeWebView() }
        }

        @JavascriptInterface
        fun openUrl(url: String?) {
            // A null or unhandled URL makes startActivity throw, and that exception is ignored.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (ignored: Exception) {
            }

        }
    }

    private class RandomChatWebViewClient internal constructor(private val webView: WebView, private val activity: RandomChatActivity) : WebViewClient() {

        /**
         * The WebView is hidden behind a dialog whose button finishes the activity.
         */
        fun showLoadError() {
            webView.visibility = View.INVISIBLE
            DialogHelper.showMessageWithListener(
                    activity,
                    "敲敲看暫時無法使用，可能是您的網路環境問題或是伺服器發生了問題，請稍後再重試一次",
                    "唉呀！",
                    1
            ) { di, i -> activity.finish() }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            val loadingView = activity.findViewById<View>(R.id.loadingView)
            loadingView.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // On Android 6.0 and later, main frame errors are handled by the WebResourceRequest overload
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showLoadError()
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only main-frame HTTP errors end the session; subresource errors get the default
            // handling.
            if (request.isForMainFrame) {
                showLoadError()
            } else {
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                showLoadError()
            } else {
                super.onReceivedError(view, request, error)
            }
        }
    }

    /**
     * Blank content is loaded, then the WebView is detached and destroyed before the activity
     * finishes. If any step throws, the remaining steps, finish included, are skipped.
     */
    fun closeWebView() {
        try {
            webView!!.stopLoading()
            webView!!.loadData("", "text/html", "utf-8")
            (webView!!.parent as ViewGroup).removeView(webView)
            webView!!.destroy()
            finish()
        } catch (ignored: Exception) {
        }

    }

    /**
     * Runs the age gate: confirming loads the entry page, and declining closes the screen.
     */
    private fun showErrorOptions() {
        AgeGate.checkAge(this, object : AgeGate.AgeGateCallback {
            override fun onConfirm() {
                loadAppEntry()
            }

            override fun onDecline() {
                closeWebView()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded so the picker can handle its own requests.
        contextMenuHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        closeWebView()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Marked before handling, so the menu-closed callback that follows does not cancel the
        // chooser.
        itemSelected = true

        if (super.onContextItemSelected(item)) {
            return true
        }

        return contextMenuHelper.onMenuItemSelected(item)
    }

    override fun onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)
        // Closing the menu without a choice cancels the pending chooser, so the page is not left
        // waiting.
        if (!itemSelected) {
            deliverFileResult(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setAutoLoginEnabled(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view)

        val view = findViewById<WebView>(R.id.webView)
        view.setBackgroundColor(ThemeManager.getInstance().backgroundAttr)
        val webViewClient = RandomChatWebViewClient(view, this)
        view.webViewClient = webViewClient
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                // A chooser that is still pending is cancelled before it is replaced. Returning
                // true tells the WebView that the app handles the chooser.
                if (fileCallback != null) {
                    fileCallback!!.onReceiveValue(null)
                }
                fileCallback = filePathCallback
                contextMenuHelper.showMenu("傳送圖片", view)
                return true
            }
        }

        val settings = view.settings
        settings.setSupportZoom(false)
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        // Compatibility mode lets the WebView decide case by case whether to load insecure content
        // on a secure page.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.userAgentString = (settings.userAgentString ?: "") + " MoPTT/2026101300"
        view.addJavascriptInterface(WebAppBridge(), "appInterfaceKt")
        webView = view

        // The intro is marked as seen only from the dialog's button listener, and the age gate
        // follows in both branches.
        if (!OneShotStore.getInstance().hasShot("knock_talk_introduce")) {
            DialogHelper.showMessageWithListener(
                    this,
                    "敲敲看是一對一的匿名聊天服務，系統會隨機配對給你一個聊天對象，不用擔心對方會知道你的真實身分唷",
                    "敲敲看",
                    1
            ) { di, i ->
                OneShotStore.getInstance().markShot("knock_talk_introduce")
                showErrorOptions()
            }
        } else {
            showErrorOptions()
        }
    }
}
