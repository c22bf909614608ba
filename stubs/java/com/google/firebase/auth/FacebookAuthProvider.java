package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FacebookAuthProvider (not served): the credential that
 * FirebaseUI's Facebook provider makes from the Facebook SDK's access token.
 */
public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential() {
            @Override
            public String getProvider() {
                return "facebook.com";
            }

            @Override
            public String getSignInMethod() {
                return "facebook.com";
            }
        };
    }
}
