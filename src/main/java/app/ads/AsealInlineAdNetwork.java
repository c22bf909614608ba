package app.ads;

/**
 * The "aseal-i" network: Trek native ads for the inline unit in post content.
 */
public class AsealInlineAdNetwork extends AsealAdNetwork {

    public AsealInlineAdNetwork(NativeAdManager manager, int placementType) {
        super(manager, placementType);
    }

    @Override
    public String getNetworkName() {
        return "aseal-i";
    }

    @Override
    protected String getPlaceUid(int layoutType) {
        return "YOUR_TREK_CONTENT_INLINE_PLACE_UID";
    }
}
