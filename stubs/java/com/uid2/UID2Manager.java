// Stand-in for the UID2 Android SDK (com.uid2:uid2-android-sdk), which the registry does not serve.
// A plain stand-in: it keeps the identity it is given and hands out its advertising token while
// the identity has not expired; it refreshes nothing.
package com.uid2;

import com.uid2.data.UID2Identity;

public class UID2Manager {
    private static final UID2Manager INSTANCE = new UID2Manager();
    private UID2Identity identity;

    public static UID2Manager getInstance() {
        return INSTANCE;
    }

    public synchronized void setIdentity(UID2Identity identity) {
        this.identity = identity;
    }

    public synchronized UID2Identity getCurrentIdentity() {
        return identity;
    }

    public synchronized void resetIdentity() {
        identity = null;
    }

    public synchronized String getAdvertisingToken() {
        if (identity == null || identity.getIdentityExpires() <= System.currentTimeMillis()) {
            return null;
        }
        return identity.getAdvertisingToken();
    }
}
