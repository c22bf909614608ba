package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's OAuthCredential (not served): the type only, which
 * FirebaseUI's sign-in screen loads with its generic (Apple) provider's handler.
 */
public abstract class OAuthCredential extends AuthCredential {
}
