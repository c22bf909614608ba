// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    public static final int NATIVE_MEDIA_ASPECT_RATIO_UNKNOWN = 0, NATIVE_MEDIA_ASPECT_RATIO_ANY = 1,
            NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2, NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT = 3, NATIVE_MEDIA_ASPECT_RATIO_SQUARE = 4;
    private final int mediaAspectRatio;
    private final VideoOptions videoOptions;

    private NativeAdOptions(Builder b) { mediaAspectRatio = b.mediaAspectRatio; videoOptions = b.videoOptions; }

    public int getMediaAspectRatio() { return mediaAspectRatio; }

    public VideoOptions getVideoOptions() { return videoOptions; }

    public static final class Builder {
        private int mediaAspectRatio = NATIVE_MEDIA_ASPECT_RATIO_UNKNOWN;
        private VideoOptions videoOptions;

        public Builder setMediaAspectRatio(int mediaAspectRatio) { this.mediaAspectRatio = mediaAspectRatio; return this; }

        public Builder setVideoOptions(VideoOptions videoOptions) { this.videoOptions = videoOptions; return this; }

        public NativeAdOptions build() { return new NativeAdOptions(this); }
    }
}
