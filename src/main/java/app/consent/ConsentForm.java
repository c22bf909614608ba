/*
 * Consent form shown over an Activity; the listener receives a FormError when the form is
 * dismissed.
 */
package app.consent;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, DismissListener listener);

    interface DismissListener {
        void onDismissed(FormError error);
    }
}
