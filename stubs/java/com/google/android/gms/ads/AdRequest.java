// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose API the code is written
// against (v20+: AdLoader.forNativeAd, LoadAdError, nativead.*) is not served (play-services-ads-lite
// 19.0.1 predates it; the API module of newer versions is not served). A plain stand-in that lets the
// app's ad code run: every request is filled with one plain native ad built from the request.
package com.google.android.gms.ads;

public class AdRequest {
    private final String contentUrl;

    protected AdRequest(Builder builder) { this.contentUrl = builder.contentUrl; }

    public String getContentUrl() { return contentUrl; }

    public static class Builder {
        private String contentUrl;

        public Builder setContentUrl(String contentUrl) {
            if (contentUrl == null || contentUrl.trim().isEmpty()) throw new IllegalArgumentException("Content URL must be non-empty.");
            this.contentUrl = contentUrl;
            return this;
        }

        public AdRequest build() { return new AdRequest(this); }
    }
}
