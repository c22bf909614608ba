/*
 * Wraps one Facebook native ad as an AdItem. load builds a banner ad for the list layout (0) and a
 * full native ad for any other layout, starts its request, and routes the SDK callbacks into
 * AdItem's load bookkeeping and the host's impression and click logging. bindView fills a
 * BaseAdView with the ad's texts, registers the call-to-action view for clicks and adds an options
 * icon. The host loader is also the listener, so it learns of every success or failure.
 */
package app.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.R;
import mong.moptt.view.BaseAdView;
import mong.moptt.view.PostContentNativeAdView;

public class FacebookNativeAd extends AdItem {
    /**
     * Created only when a full NativeAd loads; bindView attaches it to the content view and
     * registers it for interaction.
     */
    MediaView mediaView;
    public FacebookNativeAd(FacebookAdLoader host, int layoutType) {
        super(layoutType, host, host);
    }

    @Override
    public void onViewRecycled(View view) {
        // Detaches the SDK's interaction tracking before the base class runs; canRelease returns
        // false, so the base class keeps the ad.
        if (getAd() != null) {
            ((NativeAdBase)getAd()).unregisterView();
        }

        super.onViewRecycled(view);
    }

    @Override
    public void bindView(NativeAdViewBinder adViewBinder) {
        BaseAdView viewGroup = adViewBinder.getView();
        viewGroup.onCtaStateChanged(true);

        NativeAdBase adBase = (NativeAdBase) getAd();
        View clickableView = viewGroup.findViewById(R.id.ad_call_to_action);

        // The subtype follows layoutType in load: a content layout gets a NativeAd with a media
        // view and needs a PostContentNativeAdView, while a list layout gets a NativeBannerAd that
        // registers the app icon instead.
        if (adBase instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) adBase;
            ((PostContentNativeAdView) viewGroup).attachMediaView(mediaView);
            nativeAd.registerViewForInteraction(clickableView, mediaView);
        } else if (adBase instanceof NativeBannerAd) {
            NativeBannerAd nativeBannerAd = (NativeBannerAd) adBase;
            ImageView icon = adViewBinder.getView().findViewById(R.id.ad_app_icon);
            nativeBannerAd.registerViewForInteraction(clickableView, icon);
        }

        adViewBinder.getView().findViewById(R.id.ad).setVisibility(View.VISIBLE);

        // Hide the volume control.
        viewGroup.hideView(R.id.ad_btn_volume);

        viewGroup.setTextViewText(R.id.ad_type, "贊助", false);
        viewGroup.setTextViewText(R.id.ad_call_to_action, ((NativeAdBase) getAd()).getAdCallToAction(), true);

        String headline = ((NativeAdBase) getAd()).getAdHeadline();
        // A headline starting with "{{" is not shown; the advertiser name takes its place.
        if (headline != null && headline.startsWith("{{")) {
            headline = ((NativeAdBase) getAd()).getAdvertiserName();
        }
        viewGroup.setTextViewText(R.id.ad_headline, headline, true);

        String advertiser = ((NativeAdBase) getAd()).getAdvertiserName();
        // Keeps the same text from showing twice: for headline "{{x}}" and advertiser "Shop", the
        // headline became "Shop", so this line falls back to the social context.
        if (advertiser == null || advertiser.equals(headline)) {
            advertiser = ((NativeAdBase) getAd()).getAdSocialContext();
        }
        viewGroup.setTextViewText(R.id.ad_advertiser, advertiser, true);

        viewGroup.setTextViewText(R.id.ad_description, ((NativeAdBase) getAd()).getAdBodyText(), true);

        ViewGroup adOptionsView = (ViewGroup) adViewBinder.getView().findViewById(R.id.ad_options_view);
        // The SDK's ad-options control is added, as a single icon, into the ad_options_view
        // container.
        AdOptionsView optionsView = new AdOptionsView(adViewBinder.getView().getContext(), (NativeAdBase)getAd(), null);
        optionsView.setSingleIcon(true);
        adOptionsView.addView(optionsView);
    }

    @Override
    public void destroy2() {
        NativeAdBase nativeAd = (NativeAdBase) getAd();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public boolean canRelease() {
        // Returning false keeps AdItem.onViewRecycled from destroying the ad, so it outlives view
        // recycling and is freed only through destroy2.
        return false;
    }

    @Override
    public boolean isReady() { return getAd() != null && ((NativeAdBase) getAd()).isAdLoaded(); }

    @Override
    public void load() {
        // Sets Loading and starts the timer before the request, so BaseAdLoader sees the Loading
        // state when createAd returns.
        super.load();

        NativeAdBase ad = null;

        if (layoutType == 0) {
            ad = new NativeBannerAd(App.getContext(), "YOUR_FB_LIST_PLACEMENT_ID");
        } else {
            ad = new NativeAd(App.getContext(), "YOUR_FB_CONTENT_PLACEMENT_ID");
        }

        NativeAdBase.NativeLoadAdConfig config = ad.buildLoadAdConfig()
                .withAdListener(new NativeAdListener() {
                    @Override
                    public void onError(Ad failedAd, AdError error) {
                        AppLog.assertion(logTag, "Facebook native ad fetch error: " + error.getErrorMessage());
                        onLoadFailed();
                    }

                    @Override
                    public void onLoggingImpression(Ad impressionAd) {
                        getHost().logImpression(FacebookNativeAd.this);
                    }

                    @Override
                    public void onMediaDownloaded(Ad downloadedAd) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                        try {
                            AppLog.info(logTag, "Facebook native ad fetched");
                            if (ad instanceof NativeAd) {
                                // Made before onLoaded so the listener and any later bindView find
                                // it in place.
                                mediaView = new MediaView(App.getContext());
                            }
                            onLoaded((NativeAdBase) ad);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        getHost().logClick(FacebookNativeAd.this);
                    }
                })
                .build();

        ad.loadAd(config);
        // Stores the ad without changing state or notifying the listener, so isReady and destroy2
        // can reach it while the request runs; onLoaded later stores the same object again.
        setAdSilently(ad);
    }
}
