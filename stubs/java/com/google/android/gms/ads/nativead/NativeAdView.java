// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Registers the asset views; the ad counts an impression when it is set, and a click on an asset view. */
public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private View headlineView, bodyView, advertiserView, callToActionView, iconView;
    private MediaView mediaView;

    public NativeAdView(Context context) { super(context); }

    private View register(View view) {
        if (view != null) view.setOnClickListener(v -> { if (nativeAd != null) nativeAd.performClick(); });
        return view;
    }

    public void setHeadlineView(View view) { headlineView = register(view); }

    public void setBodyView(View view) { bodyView = register(view); }

    public void setAdvertiserView(View view) { advertiserView = register(view); }

    public void setCallToActionView(View view) { callToActionView = register(view); }

    public void setIconView(View view) { iconView = register(view); }

    public void setMediaView(MediaView view) { mediaView = (MediaView) register(view); }

    public View getHeadlineView() { return headlineView; }

    public View getCallToActionView() { return callToActionView; }

    public MediaView getMediaView() { return mediaView; }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad != null) ad.recordImpression();
    }

    public NativeAd getNativeAd() { return nativeAd; }

    public void destroy() { nativeAd = null; }
}
