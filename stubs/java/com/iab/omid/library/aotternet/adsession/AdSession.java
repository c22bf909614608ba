// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.aotternet), which the
// registry does not serve. A plain stand-in: it keeps the session state the ad code drives and measures nothing.
package com.iab.omid.library.aotternet.adsession;

import android.view.View;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdSession {
    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private WeakReference<View> adView = new WeakReference<>(null);
    private final List<View> friendlyObstructions = new ArrayList<>();
    boolean started, finished, loaded, impressionOccurred;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration; this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.aotternet.Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null || context == null) throw new IllegalArgumentException("AdSessionConfiguration and AdSessionContext are required");
        return new AdSession(configuration, context);
    }

    public void start() { if (!finished) started = true; }

    public void finish() { finished = true; adView.clear(); friendlyObstructions.clear(); }

    public void registerAdView(View view) {
        if (finished) return;
        if (view == null) throw new IllegalArgumentException("AdView is null");
        adView = new WeakReference<>(view);
    }

    public View getAdView() { return adView.get(); }

    /**
     * This stub ignores purpose and detailedReason and keeps only the view, while the real OM SDK
     * records each friendly obstruction with its purpose and reason for viewability measurement.
     */
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) return;
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (!friendlyObstructions.contains(view)) friendlyObstructions.add(view);
    }

    public void removeFriendlyObstruction(View view) { friendlyObstructions.remove(view); }

    public void removeAllFriendlyObstructions() { friendlyObstructions.clear(); }

    public boolean isStarted() { return started; }

    public boolean isFinished() { return finished; }
}
