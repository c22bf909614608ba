/*
 * Immutable snapshot of consent state: a status, whether a form is available and a privacy-policy
 * URL, each copied once from a ConsentInfoBuilder. The builder's package-private static accessors
 * are how the ConsentInfo constructor reads the builder's private fields. A builder left at its
 * defaults yields a null status, false availability and a null URL.
 */
package app.consent;

public class ConsentInfo {
    private final ConsentStatus consentStatus;
    private final boolean formAvailable;
    private final String privacyPolicyUrl;

    ConsentInfo(ConsentInfoBuilder builder) {
        this.formAvailable = ConsentInfoBuilder.isFormAvailable(builder);
        this.privacyPolicyUrl = ConsentInfoBuilder.getPrivacyPolicyUrl(builder);
        this.consentStatus = ConsentInfoBuilder.getConsentStatus(builder);
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public boolean isFormAvailable() {
        return formAvailable;
    }

    public final String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public static final class ConsentInfoBuilder {
        private boolean formAvailable;
        private String privacyPolicyUrl;

        private ConsentStatus consentStatus;

        static ConsentStatus getConsentStatus(ConsentInfoBuilder builder) {
            return builder.consentStatus;
        }

        static String getPrivacyPolicyUrl(ConsentInfoBuilder builder) {
            return builder.privacyPolicyUrl;
        }

        static boolean isFormAvailable(ConsentInfoBuilder builder) {
            return builder.formAvailable;
        }

        public ConsentInfo build() {
            // Each call creates a new ConsentInfo from the builder's values at that moment.
            return new ConsentInfo(this);
        }
    }
}
