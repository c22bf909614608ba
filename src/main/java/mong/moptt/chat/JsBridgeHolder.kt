/*
 * Holds a VoiceChatBridge together with the WebView read from it at construction, under a settable
 * static instance.
 */
package mong.moptt.chat

import android.webkit.WebView

class JsBridgeHolder {
    companion object {
        var instance: JsBridgeHolder? = null
    }

    val webView: WebView;
    val jsBridge: VoiceChatBridge;

    constructor(jsBridge: VoiceChatBridge) {
        this.jsBridge = jsBridge
        this.webView = jsBridge.webView
    }
}
