/*
 * Callback that receives the FormError when a consent info update fails.
 */
package app.consent;

public interface UpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
}
