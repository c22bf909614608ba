package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's AuthResult (not served): the user a sign-in gave, and whether it is new. */
public interface AuthResult {
    FirebaseUser getUser();

    AdditionalUserInfo getAdditionalUserInfo();
}
