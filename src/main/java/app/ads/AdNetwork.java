/*
 * Base class for one native-ad source. It holds the owning NativeAdManager and a placement code,
 * ranks the source by its position in the configured priority list, and sends Firebase Analytics
 * events for the request, fetch, failure, impression and click of its ads. Subclasses provide the
 * network name, readiness and loading; every event carries the same parameter bundle built from
 * the name, priority and the manager's placement name.
 */
package app.ads;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.ansi.AppLog;

import java.security.InvalidParameterException;
import java.util.Arrays;

import mong.moptt.App;
import mong.moptt.service.AppConfig;

public abstract class AdNetwork {
    /**
     * Placement codes; getPriority maps only these two values to config keys and throws for any
     * other value.
     */
    public final static int PLACEMENT_LIST = 0;
    public final static int PLACEMENT_CONTENT = 1;
    /**
     * Owning manager; its placement name is added to every analytics event, so it must be non-null
     * before any log call.
     */
    NativeAdManager manager;
    protected int placement;

    public AdNetwork(NativeAdManager m, int placement) {
        this.manager = m;
        this.placement = placement;
    }

    /**
     * Builds the shared event parameters; the priority is sent as a string, and loading_time is
     * added only when an item is given, so logRequest, which passes null, never carries it.
     */
    private Bundle buildEventParams(AdItem item) {
        Bundle b = new Bundle();
        b.putString("network", getNetworkName());
        b.putString("priority", String.valueOf(getPriority()));
        b.putString("placement", manager.getPlacementName());
        if (item != null) {
            b.putLong("loading_time", item.getLoadDurationMillis());
        }
        return b;
    }

    /**
     * Forwards to the item's own teardown; callers such as Session.clear reach this through the
     * item's host network.
     */
    public void destroyAd(AdItem ad) {
        ad.destroy2();
    }

    public abstract String getNetworkName();

    public NativeAdManager getManager() {
        return manager;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLog.verbose(this.getClass().getSimpleName(), "Finalized");
    }

    /**
     * Lower value means higher priority: the result is this network's index in the configured list
     * for the placement, or 100 when the list or the name is missing. For a list of google then
     * facebook, facebook gets 1 and an unlisted network gets 100.
     */
    public int getPriority() {
        String placementName;
        if (placement == PLACEMENT_LIST) {
            placementName = "list";
        } else if (placement == PLACEMENT_CONTENT) {
            placementName = "content";
        } else {
            throw new InvalidParameterException("unmappable placement value " + placement);
        }
        String[] networkPriority = AppConfig.getInstance().nativeAdsPriorityByPlacement.get(placementName);
        if (networkPriority != null) {
            int pos = Arrays.asList(networkPriority).indexOf(getNetworkName());
            return pos == -1 ? 100 : pos;
        } else {
            return 100;
        }
    }

    public abstract boolean isReady();
    public abstract void loadAd();

    public void logClick(AdItem item) {
        // Each log method fetches the analytics instance from the application context per call and
        // differs only in the event name.
        FirebaseAnalytics.getInstance(App.getInstance().getApplicationContext()).logEvent("native_ad_clicked", buildEventParams(item));
    }

    public void logFetchFailed(AdItem item) {
        FirebaseAnalytics.getInstance(App.getInstance().getApplicationContext()).logEvent("native_ad_fetch_failed", buildEventParams(item));
    }

    public void logFetched(AdItem item) {
        FirebaseAnalytics.getInstance(App.getInstance().getApplicationContext()).logEvent("native_ad_fetched", buildEventParams(item));
    }

    public void logImpression(AdItem item) {
        FirebaseAnalytics.getInstance(App.getInstance().getApplicationContext()).logEvent("native_ad_impression", buildEventParams(item));
    }

    public void logRequest() {
        FirebaseAnalytics.getInstance(App.getInstance().getApplicationContext()).logEvent("native_ad_request", buildEventParams(null));
    }
}
