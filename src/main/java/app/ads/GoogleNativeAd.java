/*
 * Loads one AdMob native ad and later shows it inside a BaseAdView by moving the layout's ad
 * container into a new NativeAdView. load() sends the request. A successful fetch goes through
 * onNativeAdLoaded into the base onLoaded, which makes getAd() and isReady() report the ad. A
 * failed fetch goes to onLoadFailed, and clicks and impressions are passed to the host. bindView
 * reads getAd() as a NativeAd, so it is meant to run once the ad is ready. Video sound is kept
 * muted by the request options, by bindView, and by reportVideoMuteState at load and at
 * impression.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.R;
import mong.moptt.ad.AdContentUrls;
import mong.moptt.view.BaseAdView;

public class GoogleNativeAd extends AdItem {
    private static WeakReference activityRef = null;
    /**
     * Replaced by a new wrapper on each bindView call and set to null by destroy2.
     */
    NativeAdView nativeAdView;

    public GoogleNativeAd(GoogleAdLoader host, int layoutType) {
        super(layoutType, host, host);
    }

    /**
     * Called when an ad has finished loading.
     */
    private void onNativeAdLoaded(NativeAd ad) {

        ResponseInfo responseInfo = ad.getResponseInfo();
        // When the response info is null, an empty response id is logged.
        AppLog.info(logTag, "Google native ad fetched: " + (responseInfo != null ? responseInfo.getResponseId() : ""));

        reportVideoMuteState(ad, "onAdLoaded");
        onLoaded(ad);
    }

    private void reportVideoMuteState(NativeAd ad, String stage) {
        // Stays "Unknown" when the response info or the loaded adapter info is null.
        String adSource = "Unknown";
        ResponseInfo responseInfo = ad.getResponseInfo();
        if (responseInfo != null) {
            AdapterResponseInfo adapterInfo = responseInfo.getLoadedAdapterResponseInfo();
            if (adapterInfo != null) {
                adSource = adapterInfo.getAdSourceName();
            }
        }

        MediaContent mediaContent = ad.getMediaContent();
        // Only video content is checked, so an ad with image-only media or no media content logs
        // nothing and reports nothing.
        if (mediaContent != null) {
            VideoController videoController = mediaContent.getVideoController();
            if (videoController.hasVideoContent()) {
                boolean muted = videoController.isMuted();
                AppLog.verbose(logTag, "AdSource: " + adSource + ", Muted:" + muted);

                // On a false result from isMuted(), this calls mute(true) and records a non-fatal
                // Crashlytics report tagged with source, headline, body and stage.
                if (!muted) {
                    videoController.mute(true);

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("ad_source", adSource);
                    // Always false at this point, because this branch runs only when isMuted()
                    // returned false.
                    crashlytics.setCustomKey("ad_muted", muted);
                    crashlytics.setCustomKey("ad_headline", ad.getHeadline() != null ? ad.getHeadline() : "null");
                    crashlytics.setCustomKey("ad_body", ad.getBody() != null ? ad.getBody() : "null");
                    crashlytics.setCustomKey("ad_stage", stage);
                    crashlytics.recordException(new Exception("Native ad video not muted: " + adSource));
                }
            }
        }
    }

    /**
     * Replaces the single static reference shared by every instance, and holds the activity weakly
     * so it can still be collected.
     */
    public static void setActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    private void bindIcon(ImageView imageView, NativeAd.Image icon) {
        if (icon != null) {
            imageView.setVisibility(View.VISIBLE);
            if (icon.getDrawable() != null) {
                imageView.setImageDrawable(icon.getDrawable());
            } else {
                // This path runs when the SDK supplied no drawable, and the image loader fetches
                // the icon from its URI instead.
                ImageLoader.getInstance().displayImage(icon.getUri().toString(), imageView);
            }
        } else {
            // Without an icon the view is removed from layout rather than left as an empty gap.
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindView(NativeAdViewBinder adViewBinder) {
        // This cast expects getAd() to already hold a NativeAd, so bindView is meant to follow a
        // successful load.
        AppLog.verbose(logTag, "Display Google native ad " + ((NativeAd)getAd()).getClass().getSimpleName());

        nativeAdView = new NativeAdView(adViewBinder.getView().getContext());

        BaseAdView viewGroup = adViewBinder.getView();
        View container = viewGroup.findViewById(R.id.ad);
        container.setVisibility(View.VISIBLE);

        // Wrap the ad container in the native ad view
        ViewGroup parent = (ViewGroup)container.getParent();
        // The container is detached first because an Android view can have only one parent, and
        // adding it to the wrapper while it is still attached would throw. The wrapper is then
        // appended to the old parent in its place.
        parent.removeView(container);
        nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nativeAdView.addView(container);
        parent.addView(nativeAdView);

        TextView adType = nativeAdView.findViewById(R.id.ad_type);
        adType.setText("贊助");
        viewGroup.showView(adType);
        viewGroup.hideView(R.id.ad_btn_volume);

        // findAdView may return null, and each asset view below is registered with the
        // NativeAdView only when it was found.
        TextView headline = viewGroup.findAdView(R.id.ad_headline, adViewBinder, TextView.class);
        ImageView icon = viewGroup.findAdView(R.id.ad_app_icon, adViewBinder, ImageView.class);
        TextView advertiser = viewGroup.findAdView(R.id.ad_advertiser, adViewBinder, TextView.class);
        TextView description = viewGroup.findAdView(R.id.ad_description, adViewBinder, TextView.class);
        TextView cta = null;

        // Only show CTA for the large ad layout
        boolean showCta = layoutType == 1;
        // For example, layoutType 1 gives true and the CTA view is looked up below, while any
        // other layoutType leaves cta null so no call-to-action is registered.
        viewGroup.onCtaStateChanged(showCta);

        // A MediaView is created only when the host view supports media and the ad has media
        // content. Otherwise no media view is registered with the SDK.
        if (viewGroup.getSupportMediaContent() && ((NativeAd)getAd()).getMediaContent() != null) {
            MediaContent mediaContent = ((NativeAd)getAd()).getMediaContent();

            // Mute the video sound.
            {
                VideoController videoController = mediaContent.getVideoController();
                if (videoController.hasVideoContent()) {
                    // Mutes again at display time, on top of the start-muted request option, for
                    // any video content present.
                    videoController.mute(true);
                }
            }

            MediaView mediaView = new MediaView(viewGroup.getContext());
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            viewGroup.attachMediaView(mediaView);
            viewGroup.updateAspectRatio(mediaContent.getAspectRatio(), 1 / 1f);
            // The media view is attached to the host layout before it receives content, and it is
            // registered as the ad's media view afterwards.
            mediaView.setMediaContent(mediaContent);

            nativeAdView.setMediaView(mediaView);
        }

        if (showCta) {
            cta = viewGroup.findAdView(R.id.ad_call_to_action, adViewBinder, TextView.class);
        }

        if (headline != null) {
            viewGroup.setTextOrHide(headline, ((NativeAd)getAd()).getHeadline(), false);
            nativeAdView.setHeadlineView(headline);
        }
        if (advertiser != null) {
            viewGroup.setTextOrHide(advertiser, ((NativeAd)getAd()).getAdvertiser(), false);
            nativeAdView.setAdvertiserView(advertiser);
        }
        if (description != null) {
            viewGroup.setTextOrHide(description, ((NativeAd)getAd()).getBody(), false);
            nativeAdView.setBodyView(description);
        }
        if (cta != null) {
            viewGroup.setTextOrHide(cta, ((NativeAd)getAd()).getCallToAction(), false);
            nativeAdView.setCallToActionView(cta);
        }

        if (icon != null) {
            nativeAdView.setIconView(icon);
            // The view is registered before binding, and bindIcon then either fills it or hides it
            // when the ad has no icon.
            bindIcon(icon, ((NativeAd)getAd()).getIcon());
        }

        // Runs last, after every asset view has been registered on the wrapper, so the SDK sees
        // the full set of asset views when it takes the ad.
        nativeAdView.setNativeAd((NativeAd)getAd());
    }

    @Override
    public void destroy2() {
            // Releases the loaded ad first, then the wrapper view. The wrapper field is cleared so
            // a repeated call skips the view.
            NativeAd nativeAd = (NativeAd) getAd();
            if (nativeAd != null) {
                nativeAd.destroy();
            }

            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }

        AppLog.verbose(logTag, "Google native ad destroyed");
    }

    @Override
    public boolean canRelease() {
        // Always false, so callers checking this never treat the item as releasable.
        return false;
    }

    @Override
    public boolean isReady() { return getAd() != null; }

    @Override
    public void load() {
        // The base load runs before the request is built.
        super.load();

        // The ad unit and the content URL below are both chosen by layoutType.
        String adUnitId = GoogleAdLoader.getAdUnitId(layoutType);
        Context context = App.getContext();

        // Requests that any video starts with sound off.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        AdLoader adLoader = new AdLoader.Builder(context == null ? App.getContext() : context, adUnitId)
            .forNativeAd(ad -> onNativeAdLoaded(ad))
            .withAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    AppLog.assertion(logTag, "Google native content ad fetch failed: " + adError.getMessage());
                    // Hands the failure to the base class, which means onLoaded is not called for
                    // this request.
                    onLoadFailed();
                }

                @Override
                public void onAdClicked() {
                    getHost().logClick(GoogleNativeAd.this);
                }

                @Override
                public void onAdImpression() {
                    // Rechecks the mute state when the ad is shown, labelled "onAdImpression" so
                    // Crashlytics reports can tell this check from the one made at load.
                    reportVideoMuteState((NativeAd) getAd(), "onAdImpression");
                    getHost().logImpression(GoogleNativeAd.this);
                }
            })

            .withNativeAdOptions(new NativeAdOptions.Builder()
                .setMediaAspectRatio(1)
                .setVideoOptions(videoOptions)
                .build())
            .build();

        AdRequest.Builder builder = new AdRequest.Builder();

        String url = AdContentUrls.getPlacementUrlAt(layoutType);
        // When no placement URL exists for this layoutType, the request is sent without a content
        // URL.
        if (url != null) {
            builder.setContentUrl(url);
            AppLog.verbose(logTag, "Fetch Google native ad (" + adUnitId + ")... url:" + url);
        } else {
            AppLog.verbose(logTag, "Fetch Google native ad (" + adUnitId + ")...");
        }

        // Loading is asynchronous, and the result arrives only through the forNativeAd callback or
        // the listener above.
        adLoader.loadAd(builder.build());
    }
}
