/*
 * Callback that is handed the loaded ConsentForm when a form load succeeds.
 */
package app.consent;

public interface FormLoadSuccessListener {
    void onConsentFormLoadSuccess(ConsentForm consentForm);
}
