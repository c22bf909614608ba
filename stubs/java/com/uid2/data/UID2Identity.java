// Stand-in for the UID2 Android SDK's identity (com.uid2:uid2-android-sdk), which the registry does
// not serve.
package com.uid2.data;

/**
 * This stub has no equals or hashCode, so two identities with the same fields compare unequal,
 * unlike the SDK's data class.
 */
public class UID2Identity {
    private final String advertisingToken, refreshToken, refreshResponseKey;
    private final long identityExpires, refreshFrom, refreshExpires;

    public UID2Identity(String advertisingToken, String refreshToken, long identityExpires, long refreshFrom,
                        long refreshExpires, String refreshResponseKey) {
        this.advertisingToken = advertisingToken;
        this.refreshToken = refreshToken;
        this.identityExpires = identityExpires;
        this.refreshFrom = refreshFrom;
        this.refreshExpires = refreshExpires;
        this.refreshResponseKey = refreshResponseKey;
    }

    public String getAdvertisingToken() { return advertisingToken; }

    public String getRefreshToken() { return refreshToken; }

    public long getIdentityExpires() { return identityExpires; }

    public long getRefreshFrom() { return refreshFrom; }

    public long getRefreshExpires() { return refreshExpires; }

    public String getRefreshResponseKey() { return refreshResponseKey; }
}
