// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.aotternet), which the
// registry does not serve. A plain stand-in: it keeps the session state the ad code drives and measures nothing.
package com.iab.omid.library.aotternet.adsession;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    private final Partner partner;
    private final WebView webView;
    private final String omidJsScriptContent, contentUrl, customReferenceData;
    private final List<VerificationScriptResource> verificationScriptResources;

    /**
     * Only a null partner is rejected here, and customReferenceData is kept at any length, while
     * the real OM SDK also rejects custom reference data longer than 256 characters.
     */
    private AdSessionContext(Partner partner, WebView webView, String omidJs, List<VerificationScriptResource> resources, String contentUrl, String customReferenceData) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        this.partner = partner; this.webView = webView; this.omidJsScriptContent = omidJs;
        this.verificationScriptResources = resources == null ? new ArrayList<>() : new ArrayList<>(resources);
        this.contentUrl = contentUrl; this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        if (webView == null) throw new IllegalArgumentException("WebView is null");
        return new AdSessionContext(partner, webView, null, null, contentUrl, customReferenceData);
    }

    /**
     * The real OM SDK rejects a null omidJsScriptContent for a native context, but this stub
     * accepts it.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        if (verificationScriptResources == null) throw new IllegalArgumentException("VerificationScriptResources is null");
        return new AdSessionContext(partner, null, omidJsScriptContent, verificationScriptResources, contentUrl, customReferenceData);
    }

    public Partner getPartner() { return partner; }

    public WebView getWebView() { return webView; }

    public List<VerificationScriptResource> getVerificationScriptResources() { return verificationScriptResources; }
}
