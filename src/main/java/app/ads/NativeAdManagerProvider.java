package app.ads;

/**
 * The two shared native ad managers, one per placement (AdNetwork.PLACEMENT_LIST and
 * PLACEMENT_CONTENT), made on first use. Each manager keeps up to two ready ads.
 */
public class NativeAdManagerProvider {
    public static final NativeAdManagerProvider INSTANCE = new NativeAdManagerProvider();
    public static final NativeAdManagerProvider instance = INSTANCE;
    private static final int MAX_ADS = 2;

    private final NativeAdManager[] managers = new NativeAdManager[2];

    private NativeAdManagerProvider() {
    }

    /**
     * Makes both managers, so their networks are set up from the config before the first screen
     * asks.
     */
    public void init() {
        getManager(AdNetwork.PLACEMENT_LIST);
        getManager(AdNetwork.PLACEMENT_CONTENT);
    }

    public synchronized NativeAdManager getManager(int placement) {
        if (managers[placement] == null) {
            managers[placement] = new NativeAdManager(null, MAX_ADS, placement);
        }
        return managers[placement];
    }

    public NativeAdManager getNativeAdManager(int placement) {
        return getManager(placement);
    }
}
