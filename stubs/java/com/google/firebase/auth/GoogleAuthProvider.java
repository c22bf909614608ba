package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's GoogleAuthProvider (not served): the credential a Google
 * sign-in hands over, its Google ID token, for FirebaseAuth.signInWithCredential.
 */
public class GoogleAuthProvider {
    static class Credential extends AuthCredential {
        final String idToken;

        Credential(String idToken) {
            this.idToken = idToken;
        }

        @Override
        public String getProvider() {
            return "google.com";
        }

        @Override
        public String getSignInMethod() {
            return "google.com";
        }
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new Credential(idToken);
    }
}
