/*
 * Static helpers that pass a Context to two library factory calls and return their results
 * unchanged.
 */
package auth.provider;

import android.content.Context;

import androidx.credentials.j_2;
import androidx.credentials.k_2;

import com.google.android.gms.auth.api.identity.g_2;

public abstract class AuthProviders {
    public static k_2 getCredentialManager(Context context) {
        return j_2.c(context);
    }

    public static com.google.android.gms.auth.api.identity.k_2 getIdentityClient(Context context) {
        return g_2.c(context);
    }
}
