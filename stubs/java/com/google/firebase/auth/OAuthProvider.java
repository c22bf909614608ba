/*
 * Builds a provider that holds only its id; unlike Firebase, this builder discards the scopes and
 * custom parameters it is given.
 */
package com.google.firebase.auth;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Authentication's OAuthProvider (not served): the provider that FirebaseUI's
 * generic (Apple) handler builds and hands to FirebaseAuth.startActivityForSignInWithProvider.
 */
public class OAuthProvider extends FederatedAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId, FirebaseAuth auth) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public Builder addCustomParameters(Map<String, String> parameters) {
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
