/*
 * Loader for Facebook native ads; each created item starts loading at once, with the loader's
 * placement type as its layout type.
 */
package app.ads;

public class FacebookAdLoader extends BaseAdLoader {

    public FacebookAdLoader(NativeAdManager manager, int placementType) {
        super(manager, placementType);
    }

    @Override
    public String getNetworkName() {
        return "facebook";
    }

    @Override
    protected FacebookNativeAd createAd() {
        FacebookNativeAd ad = new FacebookNativeAd(this, placement);
        ad.load();
        return ad;
    }
}
