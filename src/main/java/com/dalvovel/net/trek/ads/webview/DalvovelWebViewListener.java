/*
 * Callbacks a web view reports to for clicks, page loads and URLs.
 */
package com.dalvovel.net.trek.ads.webview;

public interface DalvovelWebViewListener {
    void onClicked();

    void onPageLoaded();

    void onSendUrlClc(String mUrl);
}
