// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType scaleType;
    private MediaContent mediaContent;

    public MediaView(Context context) { super(context); }

    public void setImageScaleType(ImageView.ScaleType scaleType) { this.scaleType = scaleType; }

    public void setMediaContent(MediaContent mediaContent) { this.mediaContent = mediaContent; }

    public MediaContent getMediaContent() { return mediaContent; }
}
