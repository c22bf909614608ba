// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;

/** A plain native ad: text assets, no icon, an image-only media content of 16:9. */
public class NativeAd {
    private final String headline, body;
    private final ResponseInfo responseInfo;
    private final MediaContent mediaContent;
    final AdListener listener;
    private boolean destroyed, impressionRecorded;

    public NativeAd(String responseId, String contentUrl, boolean startMuted, AdListener listener) {
        this.headline = "Stand-in ad";
        this.body = contentUrl != null ? "For " + contentUrl : "A plain stand-in native ad";
        this.listener = listener;
        this.responseInfo = new ResponseInfo(responseId, new AdapterResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", "Stand-in"));
        VideoController videoController = new VideoController(false, startMuted);
        this.mediaContent = new MediaContent() {
            @Override public float getAspectRatio() { return 16f / 9; }
            @Override public VideoController getVideoController() { return videoController; }
            @Override public boolean hasVideoContent() { return false; }
        };
    }

    public String getHeadline() { return headline; }

    public String getBody() { return body; }

    public String getAdvertiser() { return "MoPTT"; }

    public String getCallToAction() { return "Open"; }

    public Image getIcon() { return null; }

    public MediaContent getMediaContent() { return mediaContent; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void destroy() { destroyed = true; }

    public boolean isDestroyed() { return destroyed; }

    void recordImpression() {
        if (!impressionRecorded && !destroyed && listener != null) {
            impressionRecorded = true;
            listener.onAdImpression();
        }
    }

    void performClick() {
        if (!destroyed && listener != null) listener.onAdClicked();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
