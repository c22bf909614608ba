package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's AuthResult (not served): the user a sign-in gave. */
public interface AuthResult {
    FirebaseUser getUser();
}
