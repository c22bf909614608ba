// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Fills each request with one plain native ad made from the request (its content URL). */
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private final NativeAdOptions options;
    private boolean loading;
    private int requests;

    private AdLoader(Builder b) {
        context = b.context; adUnitId = b.adUnitId; nativeListener = b.nativeListener; adListener = b.adListener; options = b.options;
    }

    public boolean isLoading() { return loading; }

    public void loadAd(AdRequest request) {
        loading = true;
        int number = ++requests;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (nativeListener == null || adUnitId == null || adUnitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
                return;
            }
            boolean startMuted = options == null || options.getVideoOptions() == null || options.getVideoOptions().getStartMuted();
            NativeAd ad = new NativeAd(adUnitId + "#" + number, request.getContentUrl(), startMuted, adListener);
            nativeListener.onNativeAdLoaded(ad);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            if (context == null) throw new IllegalArgumentException("context cannot be null");
            this.context = context; this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) { nativeListener = listener; return this; }

        public Builder withAdListener(AdListener listener) { adListener = listener; return this; }

        public Builder withNativeAdOptions(NativeAdOptions options) { this.options = options; return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
