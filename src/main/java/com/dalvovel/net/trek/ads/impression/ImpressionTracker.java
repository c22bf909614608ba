/*
 * Turns visibility reports for an ad's views into recorded impressions. VisibilityTracker calls
 * the listener registered in the constructor, which stamps the view with the current uptime and
 * schedules a check on a main-looper handler. Every 250 ms, VisibilityRefresher asks
 * visibilityChecker whether each stamp is still within impRefreshMillis. Once it is not, it
 * records the impression through TKAdN and stops tracking that view. Polling continues while any
 * stamped view remains; destroy() ends tracking.
 */
package com.dalvovel.net.trek.ads.impression;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.dalvovel.net.trek.ads.TKAdN;
import com.dalvovel.net.trek.ads.view.TrekInteractiveView;
import com.dalvovel.net.trek.model.TKAdNative;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A class which provides basic functionality for tracking the visibility
 * of a particular view.
 */
public class ImpressionTracker {
    /**
     * Per tracker: the constructor overwrites it from an ad's setting, otherwise it stays 1000.
     */
    private long impRefreshMillis = 1000;
    final private TKAdNative ad;
    /**
     * Maps each view to the uptime at which it was last reported visible. It is weak-keyed, so an
     * entry can disappear once its view is otherwise unreachable.
     */
    private final Map<View, Long> visibleViews;
    private final Handler handler;
    private final VisibilityRefresher refreshRunnable;
    private final VisibilityTracker visibilityTracker;
    private final VisibilityTracker.VisibilityChecker visibilityChecker;
    private final ImpressionInterface impressionListener;
    private VisibilityTracker.VisibilityTrackerListener visibilityListener;
    private Context context;

    public ImpressionTracker(final Activity context, final View rootView, TKAdNative tkAdNative, TKAdN impressionListener) {
        this(
                context,
                rootView,
                new WeakHashMap<View, Long>(),
                new VisibilityTracker.VisibilityChecker(),
                new VisibilityTracker(context, rootView),
                new Handler(Looper.getMainLooper()),
                tkAdNative,
                impressionListener);
    }

    ImpressionTracker(
            final Activity context,
            final View rootView,
            final WeakHashMap<View, Long> trackedViews,
            final VisibilityTracker.VisibilityChecker visibilityChecker,
            final VisibilityTracker visibilityTracker,
            final Handler handler, TKAdNative tkAdNative,
            TKAdN impressionListener) {
        ad = tkAdNative;
        this.context = context;
        if (ad.getImpSetting() != null) {
            // A null or zero refresh setting keeps the 1000 ms default.
            if (ad.getImpSetting().getImpRefreshMillis() != null && ad.getImpSetting().getImpRefreshMillis() !=0) {
                impRefreshMillis = ad.getImpSetting().getImpRefreshMillis();
            }
            // A detect percent of zero leaves the VisibilityTracker with its own threshold.
            if (ad.getImpSetting().getImpDetectPercent() != 0) {
                visibilityTracker.setDetectPercent(ad.getImpSetting().getImpDetectPercent());
            }
        }
        visibleViews = trackedViews;
        this.visibilityTracker = visibilityTracker;
        this.visibilityChecker = visibilityChecker;
        this.impressionListener = impressionListener;

        this.visibilityTracker.setVisibilityTrackerListener(visibilityListener = new VisibilityTracker.VisibilityTrackerListener() {

            @Override
            public void onVisibilityChanged(View view) {
                // A repeated report overwrites the stamp, which restarts the wait for that view.
                visibleViews.put(view, SystemClock.uptimeMillis());

                scheduleImpressionCheck();
            }
        });

        this.handler = handler;
        refreshRunnable = new VisibilityRefresher();
    }

    void scheduleImpressionCheck() {
        // This avoids stacking another delayed check when a message is already queued.
        if (handler.hasMessages(0)) {
            return;
        }

        // Example: with impRefreshMillis 1000 and a stamp at uptime 10,000, checks run 250 ms
        // apart. The first check at which isWithinDelay returns false records the impression.
        handler.postDelayed(refreshRunnable, 250);
    }


    /**
     * This leaves visibleViews untouched, so existing stamps remain until removeView() or garbage
     * collection drops them.
     */
    public void clear() {
        visibilityTracker.clear();
        handler.removeMessages(0);
    }

    /**
     * The listener reference is dropped after the VisibilityTracker is destroyed.
     */
    public void destroy() {
        clear();
        visibilityTracker.destroy();
        visibilityListener = null;
    }

    class VisibilityRefresher implements Runnable {
        private final ArrayList<View> pendingRemovals;

        public VisibilityRefresher() {
            pendingRemovals = new ArrayList<View>();
        }

        @Override
        public void run() {
            // This runs on the main looper because the handler is bound to it.
            for (Map.Entry<View, Long> entry : visibleViews.entrySet()) {
                final View view = entry.getKey();
                final long visibleTimestamp = entry.getValue();
                if (!visibilityChecker.isWithinDelay(visibleTimestamp, impRefreshMillis)) {

                    // Only a TrekInteractiveView is passed to recordImpression; any other view is
                    // reported as null.
                    if (view instanceof TrekInteractiveView) {
                        impressionListener.recordImpression(context, ad, view);
                    } else {
                        impressionListener.recordImpression(context, ad, null);
                    }
                    // Removals are collected and applied after the loop, because removing from the
                    // map while iterating its entry set would throw
                    // ConcurrentModificationException.
                    pendingRemovals.add(view);
                }
            }

            for (View removal : pendingRemovals) {
                removeView(removal);
            }
            pendingRemovals.clear();

            // Polling reschedules itself only while views are still waiting, so an empty map stops
            // the loop until the next visibility report.
            if (!visibleViews.isEmpty()) {
                scheduleImpressionCheck();
            }
        }
    }

    /**
     * Each removed view is dropped from this map and from the VisibilityTracker, then handed to
     * TKAdN.clear.
     */
    public void removeView(View view) {
        visibleViews.remove(view);
        visibilityTracker.removeView(view);

        TKAdN.clear(view);
    }
}
