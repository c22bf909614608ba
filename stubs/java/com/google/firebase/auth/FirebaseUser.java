package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Authentication's FirebaseUser (not served by the registry): a signed-in
 * user with its id, e-mail, name, photo and the ID token it was given when it signed in.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;
    private volatile Uri photoUrl;
    private final String idToken;

    public FirebaseUser(String uid, String email, String displayName, Uri photoUrl, String idToken) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** No phone number: none of the app's sign-in providers gives one. */
    public String getPhoneNumber() {
        return null;
    }

    /** Sets the name and photo the request gives (a null one stays as it is). */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) displayName = request.displayName;
        if (request.photoUri != null) photoUrl = request.photoUri;
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ")";
    }
}
