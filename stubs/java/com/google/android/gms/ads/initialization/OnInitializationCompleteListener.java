// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
