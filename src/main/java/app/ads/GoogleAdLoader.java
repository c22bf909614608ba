/*
 * Loader for Google native ads that picks the ad unit per layout: layout 0 gets the list unit and
 * any other value the content unit, each in a mediation or plain variant chosen by a remote-config
 * flag read on every call.
 */
package app.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import mong.moptt.FeatureFlag;

public class GoogleAdLoader extends BaseAdLoader {
    public GoogleAdLoader(NativeAdManager manager, int placementType) {
        super(manager, placementType);
    }

    @Override
    public String getNetworkName() {
        return "google";
    }

    public static String getAdUnitId(int layoutType) {
        boolean editMediation = FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.UseNativeAdMediation.getValue()) ;
        if (layoutType == 0) {
            return editMediation ?
                    "YOUR_ADMOB_LIST_MEDIATION_AD_UNIT_ID" :
                    "YOUR_ADMOB_LIST_AD_UNIT_ID";
        } else {
            return editMediation ?
                    "YOUR_ADMOB_CONTENT_MEDIATION_AD_UNIT_ID" :
                    "YOUR_ADMOB_CONTENT_AD_UNIT_ID";
        }
    }

    @Override
    protected GoogleNativeAd createAd() {
        // Loading starts inside createAd so BaseAdLoader sees the item's Loading state.
        GoogleNativeAd ad = new GoogleNativeAd(this, placement);
        ad.load();
        return ad;
    }
}
