package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's AuthCredential (com.google.firebase:firebase-auth, not
 * served by the registry): what a sign-in provider hands over to sign the user in.
 */
public abstract class AuthCredential {
    public abstract String getProvider();

    public abstract String getSignInMethod();
}
