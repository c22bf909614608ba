package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's AdditionalUserInfo (not served): whether a sign-in made a new user. */
public interface AdditionalUserInfo {
    boolean isNewUser();
}
