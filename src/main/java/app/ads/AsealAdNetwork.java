/*
 * Loads native ads from the Trek loader for one placement and binds their text into the app's ad
 * view. createAd makes an AsealNativeAd and starts its load, which picks a place id by layout
 * type, adds the placement's content URL when there is one, and registers the item itself as the
 * listener. Success hands the ad to onLoaded, and failure, whether by callback or by a thrown
 * exception, goes to onLoadFailed. Clicks and impressions are reported to the host, and isReady
 * keeps expired ads out.
 */
package app.ads;

import android.view.View;

import com.dalvovel.net.dto.trek.response.TrekNativeAd;
import com.dalvovel.net.trek.ads.TrekAdListener;
import com.dalvovel.net.trek.ads.TrekAdLoader;
import com.dalvovel.net.trek.ads.TrekAdRequest;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.R;
import mong.moptt.ad.AdContentUrls;
import mong.moptt.view.BaseAdView;

/**
 * The "aseal" network: native ads of the embedded Trek SDK (com.dalvovel), fetched through
 * TrekAdLoader with the placement's content URL.
 */
public class AsealAdNetwork extends BaseAdLoader {

    public AsealAdNetwork(NativeAdManager manager, int placementType) {
        super(manager, placementType);
    }

    @Override
    public String getNetworkName() {
        return "aseal";
    }

    /**
     * Layout 0 is the list placement. Every other value uses the content unit.
     */
    protected String getPlaceUid(int layoutType) {
        return layoutType == 0 ? "YOUR_TREK_LIST_PLACE_UID" : "YOUR_TREK_CONTENT_PLACE_UID";
    }

    @Override
    protected AdItem createAd() {
        // The placement becomes the ad's layoutType, which later selects the place id, the content
        // URL and the call-to-action state in bindView.
        AsealNativeAd ad = new AsealNativeAd(this, placement);
        // The item is returned right after its load starts, and the result arrives later through
        // the listener callbacks or through onLoadFailed in the catch.
        ad.load();
        return ad;
    }

    /**
     * One Trek native ad. Text assets are bound into the layout's ad views and the ad view opens
     * the ad's link.
     */
    public static class AsealNativeAd extends AdItem implements TrekAdListener {

        public AsealNativeAd(AsealAdNetwork host, int layoutType) {
            super(layoutType, host, host);
        }

        @Override
        public void load() {
            super.load();
            TrekAdRequest.Builder request = new TrekAdRequest.Builder();
            String url = AdContentUrls.getPlacementUrlAt(layoutType);
            // With no URL for this layout, the request is built without a content URL instead of
            // failing.
            if (url != null) {
                request.setContentUrl(url);
            }
            try {
                new TrekAdLoader.Builder(App.getContext(), ((AsealAdNetwork) getHost()).getPlaceUid(layoutType))
                        .withAdListener(this)
                        .build()
                        .loadAd(request.build());
            } catch (Exception e) {
                // TrekAdLoader refuses to load before TrekAds.initialize has run.
                AppLog.warn(logTag, "Trek native ad fetch failed: " + e.getMessage());
                // A thrown exception is reported through the same onLoadFailed path as a failure
                // callback, so the host handles both the same way.
                onLoadFailed();
            }
        }

        @Override
        public void onAdLoaded(TrekNativeAd trekNativeAd) {
            AppLog.info(logTag, "Trek native ad fetched");
            // bindView and isReady cast getAd() to TrekNativeAd, so this network's items must only
            // ever hold that type.
            onLoaded(trekNativeAd);
        }

        @Override
        public void onAdFailedToLoad(String message) {
            AppLog.verbose(logTag, "Trek native ad fetch failed: " + message);
            onLoadFailed();
        }

        @Override
        public void onAdsLoaded(java.util.List<TrekNativeAd> trekNativeAds) {
        }

        @Override
        public void onAdsFailedToLoad(java.util.List<String> messages) {
        }

        @Override
        public void onAdClicked() {
            // The ad reports its own clicks and impressions, and the host records them against
            // this item.
            getHost().logClick(this);
        }

        @Override
        public void onAdImpression() {
            getHost().logImpression(this);
        }

        @Override
        public void bindView(NativeAdViewBinder adViewBinder) {
            TrekNativeAd ad = (TrekNativeAd) getAd();
            BaseAdView viewGroup = adViewBinder.getView();
            // The call-to-action state is true only for layout 1, and false for the list layout 0
            // and any other value.
            viewGroup.onCtaStateChanged(layoutType == 1);
            viewGroup.findViewById(R.id.ad).setVisibility(View.VISIBLE);
            // The volume control is hidden, and the five text views are filled from the ad's
            // headline, advertiser, body and call to action under a fixed label.
            viewGroup.hideView(R.id.ad_btn_volume);
            viewGroup.setTextViewText(R.id.ad_type, "贊助", false);
            viewGroup.setTextViewText(R.id.ad_headline, ad.getHeadline(), true);
            viewGroup.setTextViewText(R.id.ad_advertiser, ad.getAdvertiserName(), true);
            viewGroup.setTextViewText(R.id.ad_description, ad.getBody(), true);
            viewGroup.setTextViewText(R.id.ad_call_to_action, ad.getCallToAction(), true);
            // The whole ad view is handed to the ad so that a tap on it runs the ad's click
            // action.
            ad.setNativeAdClickAction(viewGroup);
            getHost().logImpression(this);
        }

        @Override
        public void destroy2() {
        }

        @Override
        public boolean canRelease() {
            return false;
        }

        @Override
        public boolean isReady() {
            // An item is ready only when it holds an ad that has not expired, so a stale ad is
            // never counted as ready.
            return getAd() != null && !((TrekNativeAd) getAd()).isExpired();
        }
    }
}
