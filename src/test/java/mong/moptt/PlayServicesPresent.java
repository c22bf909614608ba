package mong.moptt;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google Play services (device state, not in Robolectric's device):
 * the services are installed and current, as on the phones the push jobs run on.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** The same, asked with the least version a library needs (FirebaseUI's sign-in, the Play services APIs). */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return 0;
    }
}
