package com.dalvovel.net.trek.ads.webview

/**
 * Actions the CatRun page sends through the JavaScript bridge; value is the action name as sent.
 */
enum class CatRunActionType(val value: String) {
    LOADED("LOADED"),
    POPUP("POPUP"),
    CLOSE("CLOSE"),
    CLICK("CLICK"),
    OPEN_EXTERNAL_BROWSER("OPEN_EXTERNAL_BROWSER"),
    UNKNOWN("UNKNOWN")
}
