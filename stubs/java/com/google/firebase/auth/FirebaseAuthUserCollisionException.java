package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException (not served): the type
 * FirebaseUI checks on its sign-in error path. This device-local auth never throws it.
 */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
