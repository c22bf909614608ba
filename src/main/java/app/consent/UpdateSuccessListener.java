/*
 * Callback with no arguments, signalling that a consent info update succeeded.
 */
package app.consent;

public interface UpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
}
