package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException (not served): FirebaseUI
 * answers with it when no user is signed in.
 */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
