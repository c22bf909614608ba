/*
 * Holds a debug geography value and whether ads may be requested, both fixed when
 * ConsentStatusBuilder.build runs. The builder stores context.getApplicationContext() instead of
 * the context passed in. debugGeography starts at 0.
 */
package app.consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcm;
import com.google.android.gms.internal.consent_sdk.zzcu;

import java.util.ArrayList;
import java.util.List;

public class ConsentStatus {
    private final int debugGeography;
    private final boolean canRequestAds;

    ConsentStatus(boolean canRequestAds, ConsentStatusBuilder builder) {
        this.canRequestAds = canRequestAds;
        this.debugGeography = ConsentStatusBuilder.getDebugGeography(builder);
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    public static class ConsentStatusBuilder {
        private final List testDeviceIds = new ArrayList();
        private final Context context;
        private boolean isTestDevice;
        private int debugGeography = 0;

        public ConsentStatusBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        static int getDebugGeography(ConsentStatusBuilder builder) {
            return builder.debugGeography;
        }

        public ConsentStatus build() {
            // The OR short-circuits, so when zzcu.zza(true) is true the device-id lookup never
            // runs. Otherwise ads are allowed if testDeviceIds contains what zzcm.zza returns for
            // the context, or if isTestDevice is set.
            boolean canRequestAds = zzcu.zza(true) || testDeviceIds.contains(zzcm.zza(context)) || isTestDevice;
            return new ConsentStatus(canRequestAds, this);
        }
    }
}
