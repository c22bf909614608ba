// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adapterClassName, adSourceName;

    public AdapterResponseInfo(String adapterClassName, String adSourceName) {
        this.adapterClassName = adapterClassName; this.adSourceName = adSourceName;
    }

    public String getAdapterClassName() { return adapterClassName; }

    public String getAdSourceName() { return adSourceName; }
}
