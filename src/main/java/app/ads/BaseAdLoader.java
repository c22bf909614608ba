/*
 * Fetches a batch of ads from one network and hands each loaded one to the manager. loadAd runs
 * fillAds, either posted through the Handler or on the calling thread. fillAds asks the subclass's
 * createAd for as many items as the manager's limit and tracks the ones still loading in
 * pendingAds. Each item reports back through onAdLoaded or onAdFailed, which drop it from the set,
 * so the loader counts as ready once the set is empty.
 */
package app.ads;

import android.os.Handler;

import androidx.collection.ArraySet;

import app.ansi.AppLog;

public abstract class BaseAdLoader extends AdNetwork implements AdItem.AdListener {
    final String tag;
    ArraySet<AdItem> pendingAds;
    private Handler handler;

    public BaseAdLoader(NativeAdManager manager, int placementType) {
        super(manager, placementType);
        tag = getClass().getSimpleName();
        pendingAds = new ArraySet<>();
        // A Handler made with no arguments posts to the looper of the thread that builds the
        // loader.
        handler = new Handler();
    }

    private void fillAds() {
        AppLog.verbose(tag, "Fetching...");
        // While any ad of the previous batch is still pending, a new request does nothing, so
        // batches never overlap.
        if (pendingAds.size() > 0) {
            return;
        }

        for (int i = 0; i < getAdCount(); ++i) {
            try {
                AppLog.verbose(tag, "Fetch native ad...");
                AdItem ad = createAd();
                // An item whose load already ended synchronously has fired its callback, so only
                // items still Loading are tracked; otherwise they would never be removed and
                // isReady would stay false.
                if (ad.getState() == AdItem.LoadState.Loading) {
                    pendingAds.add(ad);
                }
            } catch (Exception e) {
                // If creating one ad fails, the error is logged and the rest of the batch is still
                // requested.
                AppLog.error(tag, e.getMessage(), e);
            }
        }

        logRequest2();
    }

    @Override
    public void onAdLoaded(AdItem ad) {
        // Example: with a limit of 3, after two loads and one failure the set is empty and isReady
        // turns true.
        pendingAds.remove(ad);
        getManager().pushReadyAd(ad);

        logRequest2();
    }

    @Override
    public void onAdFailed(AdItem ad) {
        pendingAds.remove(ad);
        logRequest2();
    }

    protected abstract AdItem createAd();

    @Override
    public final void loadAd() {
        if (shouldFetchOnMainThread()) {
            handler.post(() -> fillAds());
        } else {
            fillAds();
        }
    }

    @Override
    public boolean isReady() {
        return pendingAds.size() == 0;
    }

    protected int getAdCount() {
        return getManager().getLimit();
    }

    void logRequest2() {
        AppLog.verbose(tag, String.format("Requesting ads: %d", pendingAds.size()));
    }

    protected boolean shouldFetchOnMainThread() {
        return true;
    }
}
