package mong.moptt.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.AdNetwork;
import app.ads.NativeAdManager;
import app.ads.NativeAdManagerProvider;
import app.ads.NativeAdViewBinder;
import mong.moptt.App;
import mong.moptt.view.AdBannerView;

/**
 * The banner area at the bottom of a screen. It takes no height unless ads are allowed and a
 * banner is placed in it.
 */
public class AdContainer extends FrameLayout {
    /** Height of the last banner shown, so a new screen reserves it before its ad loads. */
    private static int previousAdHeight = 0;
    private NativeAdManager.Session session;
    private NativeAdViewBinder binder;

    public AdContainer(Context context) {
        super(context);
    }

    public static int getPreviousAdHeight() {
        return previousAdHeight;
    }

    public static void resetPreviousAdHeight() {
        previousAdHeight = 0;
    }

    public void refreshAd() {
        if (App.isAdAllowed()) {
            showBanner();
        }
        setVisibility(App.isAdAllowed() && getChildCount() > 0 ? VISIBLE : GONE);
    }

    /**
     * The banner is a native ad of the list placement (the networks' banner format) in an
     * AdBannerView. Until one is ready the slot waits for it and looks again every second.
     */
    private void showBanner() {
        if (session == null) {
            session = NativeAdManagerProvider.INSTANCE.getManager(AdNetwork.PLACEMENT_LIST).createSession(getContext());
            binder = session.newBinder(0);
            binder.setViewFactory((ad, parent) -> new AdBannerView(parent.getContext()));
        }
        if (!binder.isShowing()) {
            if (!binder.isAdReady()) {
                session.requestAd(binder);
            }
            session.showAd(binder, this);
        }
        removeCallbacks(retry);
        if (!binder.isShowing()) {
            postDelayed(retry, 1000);
        }
    }

    private final Runnable retry = this::refreshAd;

    public void pauseAd() {
        removeCallbacks(retry);
        if (session != null) {
            session.pauseAll();
        }
    }

    public void resumeAd() {
        if (session != null) {
            session.resumeAll();
        }
        refreshAd();
    }

    public void destroyAd() {
        removeCallbacks(retry);
        if (session != null) {
            session.clear();
            session.detach();
            session = null;
        }
        removeAllViews();
    }

    /** A banner that arrives after the last refresh is shown as it is placed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        setVisibility(App.isAdAllowed() ? VISIBLE : GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            previousAdHeight = h;
        }
    }
}
