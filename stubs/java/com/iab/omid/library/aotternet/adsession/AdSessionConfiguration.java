// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.aotternet), which the
// registry does not serve. A plain stand-in: it keeps the session state the ad code drives and measures nothing.
package com.iab.omid.library.aotternet.adsession;

public final class AdSessionConfiguration {
    final CreativeType creativeType;
    final ImpressionType impressionType;
    final Owner impressionOwner, mediaEventsOwner;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner) {
        this.creativeType = creativeType; this.impressionType = impressionType;
        this.impressionOwner = impressionOwner; this.mediaEventsOwner = mediaEventsOwner;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null) throw new IllegalArgumentException("CreativeType, ImpressionType and impression owner are required");
        if (impressionOwner == Owner.NONE) throw new IllegalArgumentException("Impression owner is none");
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner == null ? Owner.NONE : mediaEventsOwner);
    }

    public boolean isNativeImpressionOwner() { return impressionOwner == Owner.NATIVE; }
}
