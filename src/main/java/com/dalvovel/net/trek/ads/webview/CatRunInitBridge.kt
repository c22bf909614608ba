package com.dalvovel.net.trek.ads.webview

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.dalvovel.net.dto.trek.response.CatRunJavascriptInterfaceDto
import com.dalvovel.net.utils.TrekSdkSettingsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * CatRun Init Bridge: interact with html
 *
 * @param context [Context]
 * @param dalvovelWebViewListener [DalvovelWebView.DalvovelWebViewListener]
 * @param webview [WebView]
 */
internal class CatRunInitBridge(
    private val context: Context,
    private val dalvovelWebViewListener: DalvovelWebView.DalvovelWebViewListener?,
    private val webview: WebView
) {

    private val TAG = CatRunInitBridge::class.java.simpleName

    /**
     * CoroutineScope
     */
    private var scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * PopupWebViewDialogFragment: action for catrun ads
     */
    private var popupWebViewDialogFragment: PopupWebViewDialogFragment? = null

    /**
     * SensorsLoader: Accelerometer, Gyroscope. etc...
     */
    private var sensorsLoader: SensorsLoader? = null

    /**
     * isParallax: remote config for Catrun
     */
    var isParallax = true

    init {
        // remove javascript interface bridge action name
        webview.removeJavascriptInterface(CATRUN_INIT_ACTION_BRIDGE)
        // add javascript interface bridge action name
        webview.addJavascriptInterface(CatRunActionBridge(), CATRUN_INIT_ACTION_BRIDGE)
    }

    /**
     * Catrun action (conversion)
     *
     * @param urlClcString [String]
     */
    private fun sendUrlClc(urlClcString: String?) {
        if (urlClcString != null && urlClcString != "") {
            dalvovelWebViewListener?.onSendUrlClc(urlClcString)
        }
    }

    /**
     * Open the url in a popup web view
     *
     * @param urlString [String]
     */
    private fun showWebViewPage(urlString: String?) {
        if (urlString != null && urlString != "") {
            // context is fragment activity
            if (context is FragmentActivity) {
                // create PopupWebViewDialogFragment
                popupWebViewDialogFragment = PopupWebViewDialogFragment.newInstance(urlString)
                // create dialog fragment
                popupWebViewDialogFragment?.show(
                    context.supportFragmentManager,
                    POPUP_WEB_VIEW_DIALOG_FRAGMENT_TAG
                )
            } else {
                // open individual activity
                val intent = Intent()
                intent.putExtra("Url", urlString)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClass(context, PopupWebViewActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Catrun destroy
     */
    fun destroy() {
        sensorsLoader?.destroy()
        popupWebViewDialogFragment?.dismissAllowingStateLoss()
        popupWebViewDialogFragment = null
    }

    /**
     * Catrun javascript interface action name (start)
     */
    @JavascriptInterface
    fun initBridge() {
        scope.launch(block = {
            Log.i(TAG, "initBridge")

            // create sensors loader
            sensorsLoader = SensorsLoader(context, webview)

            // add action (send) event listener
            // send catrun actions to bridge
            webview.evaluateJavascript(
                "javascript:window.WebViewBridge.on('send', function(message) {" +
                        " ${CATRUN_INIT_ACTION_BRIDGE}.initActionBridge(message);" +
                        "})"
            ) {
                // result is ignored
            }
        })
    }

    /**
     * Catrun sensor loader unregister sensors
     */
    fun pause() {
        sensorsLoader?.unregister()
    }

    /**
     * Catrun sensor loader register sensors
     */
    fun resume() {
        sensorsLoader?.register()
    }

    /**
     * CatRunActionBridge catrun javascript interface action for initBridge (javascript)
     */
    private inner class CatRunActionBridge {

        /**
         * Catrun javascript interface action name (bridge)
         *
         * @param message [String]
         */
        @JavascriptInterface
        fun initActionBridge(message: String) {
            Log.i(TAG, "action : $message")

            try {
                // catrun dto
                val catRunJavascriptInterfaceDto =
                    TrekSdkSettingsUtils.json
                        .decodeFromString<CatRunJavascriptInterfaceDto>(
                            message
                        )
                scope.launch(block = {
                    // catrun action name
                    val actionName = catRunJavascriptInterfaceDto.message.action

                    // webview is loaded
                    if (actionName == CatRunActionType.LOADED.value) {
                        // parallax
                        isParallax = catRunJavascriptInterfaceDto
                            .message.payload?.events?.PARALLAX?.enabled != false
                        // accelerometer_enabled
                        val accelerometerEnabled = catRunJavascriptInterfaceDto
                            .message.payload?.events?.ACCELEROMETER?.enabled ?: false
                        // gyroscope_enabled
                        val gyroscopeEnabled = catRunJavascriptInterfaceDto
                            .message.payload?.events?.GYROSCOPE?.enabled ?: false

                        // init accelerometer
                        if (accelerometerEnabled) {
                            sensorsLoader?.initAccelerometer()
                        }
                        // init gyroscope
                        if (gyroscopeEnabled) {
                            sensorsLoader?.initGyroscope()
                        }

                        // send event to listener
                        dalvovelWebViewListener?.onPageLoaded()

                    } else if (actionName == CatRunActionType.POPUP.value) {
                        // open new webview
                        showWebViewPage(catRunJavascriptInterfaceDto.message.payload?.url)

                    } else if (actionName == CatRunActionType.CLOSE.value) {
                        // close webview
                        popupWebViewDialogFragment?.dismissAllowingStateLoss()

                    } else if (actionName == CatRunActionType.CLICK.value) {
                        // open new webview
                        showWebViewPage(catRunJavascriptInterfaceDto.message.payload?.url)

                    } else if (actionName == CatRunActionType.OPEN_EXTERNAL_BROWSER.value) {
                        // open external browser
                        TrekSdkSettingsUtils.openBrowser(
                            context,
                            catRunJavascriptInterfaceDto.message.payload?.url ?: ""
                        )

                    } else if (actionName == CatRunActionType.UNKNOWN.value) {
                        // do nothing if unknown action

                    }

                    // send event to listener
                    if (catRunJavascriptInterfaceDto.message.action.isNotEmpty() &&
                        !catRunJavascriptInterfaceDto.message.url_clc.isNullOrEmpty()
                    ) {
                        dalvovelWebViewListener?.onClicked()
                    }

                    // send url clc to trek converge
                    sendUrlClc(catRunJavascriptInterfaceDto.message.url_clc)
                })
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    companion object {

        /**
         * CatRunInitActionBridge: Bridge Action Name
         */
        private const val CATRUN_INIT_ACTION_BRIDGE = "CatRunInitActionBridge"

        /**
         * PopupWebViewDialogFragment: action for catrun ads
         */
        private const val POPUP_WEB_VIEW_DIALOG_FRAGMENT_TAG = "PopupWebViewDialogFragment"

    }
}
