// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.aotternet), which the
// registry does not serve. A plain stand-in: it keeps the session state the ad code drives and measures nothing.
package com.iab.omid.library.aotternet.adsession;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) { this.adSession = adSession; }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        if (adSession.finished) throw new IllegalStateException("AdSession is finished");
        return new AdEvents(adSession);
    }

    public void loaded() {
        if (!adSession.started) throw new IllegalStateException("AdSession is not started");
        adSession.loaded = true;
    }

    public void impressionOccurred() {
        if (adSession.finished) throw new IllegalStateException("AdSession is finished");
        if (!adSession.started) throw new IllegalStateException("AdSession is not started");
        adSession.impressionOccurred = true;
    }
}
