package app.ads;

import android.view.View;

import app.ansi.AppLog;

import java.util.Date;

import mong.moptt.StopWatch;

/**
 * One ad request and its result. State goes from Loading to Loaded or Failed. Subclasses report
 * through onLoaded or onLoadFailed, which notify the listener.
 */
public abstract class AdItem {

    enum LoadState {
        Loading,
        Loaded,
        Failed
    }

    private StopWatch timer;
    private long loadDurationMillis;
    private long loadedAtMillis;
    private AdNetwork host;
    private AdItem.AdListener listener;
    private Object ad;
    /**
     * Null until load() runs.
     */
    private AdItem.LoadState state;
    String logTag;
    protected int layoutType;

    public AdItem(int layoutType, AdNetwork host, AdItem.AdListener listener) {
        this.layoutType = layoutType;

        this.host = host;
        this.listener = listener;

        // For example, GoogleNativeAd@list@12345 for layoutType 0. Any other layout reads
        // "content".
        logTag = getClass().getSimpleName() + "@" + (layoutType == 0 ? "list" : "content") + "@" + hashCode();
    }

    private void logLoadTime() {
        AppLog.verbose(logTag, "Loading time: " + loadDurationMillis);
    }

    public Object getAd() {
        return ad;
    }

    public LoadState getState() {
        return state;
    }

    public long getLoadedAt() {
        return loadedAtMillis;
    }

    public long getLoadDurationMillis() {
        return loadDurationMillis;
    }

    public AdNetwork getHost() {
        return host;
    }

    public abstract boolean isReady();

    /**
     * Subclasses must call this before starting their request, or the state and timer are not set.
     */
    public void load() {
        setState(LoadState.Loading);

        timer = StopWatch.start();
        getHost().logRequest();
    }

    /**
     * Destroys resources claimed by this item.
     */
    public abstract void destroy2();

    /**
     * Returns true to release the resources bound to this item as soon as its view is recycled.
     */
    public abstract boolean canRelease();

    protected void onLoadFailed() {
        setState(LoadState.Failed);
        // Dropping the timer means a late onLoaded records no load duration.
        timer = null;
        listener.onAdFailed(this);
    }

    protected void onLoaded(Object ad) {
        setState(LoadState.Loaded);

        this.ad = ad;
        // Wall-clock time, set on every successful load.
        loadedAtMillis = new Date().getTime();

        // Duration is logged only when load() started the timer and no failure cleared it.
        if (timer != null) {
            loadDurationMillis = timer.elapsedMillis();
            timer = null;
            logLoadTime();
        }

        listener.onAdLoaded(this);
    }

    /**
     * Clears references from a view bound to this item. This method is called when the view
     * is recycled.
     */
    public void onViewRecycled(View view) {
        // The ad is destroyed and forgotten only when the subclass allows release. Otherwise it is
        // kept.
        if (ad != null) {
            if (canRelease()) {
                getHost().destroyAd(this);
                ad = null;
            }
        }
    }

    public void onPause() {}

    public void onResume() {}

    /**
     * Returns true when the session could be bound to previously acquired view(s).
     *
     * @param sessionInfo session to check
     */
    boolean isCompatible(NativeAdManager.Session sessionInfo) {
        // By default no item reuses views acquired earlier.
        return false;
    }

    /**
     * Binds data parameters to a view.
     *
     * @param adViewBinder argument bag.
     */
    public abstract void bindView(NativeAdViewBinder adViewBinder);

    /**
     * Stores the ad without changing state or notifying the listener.
     */
    protected void setAdSilently(Object ad) {
        this.ad = ad;
    }

    protected void setState(LoadState state) {
        this.state = state;
    }

    public interface AdListener {

        void onAdLoaded(AdItem ad);
        void onAdFailed(AdItem ad);
    }
}
