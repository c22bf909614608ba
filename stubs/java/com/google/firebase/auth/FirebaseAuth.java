package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, not
 * served by the registry). It keeps the signed-in user on this device only: nobody is signed in
 * until updateCurrentUser, signInWithEmailAndPassword or signInWithCredential is called (the
 * sign-in screen or tests do), and signOut clears the user and tells the listeners, as the real one does.
 */
public class FirebaseAuth {

    /** Told of every sign-in and sign-out (the real FirebaseAuth.AuthStateListener). */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;
    private String languageCode;
    private final java.util.Map<String, String> passwords = new java.util.HashMap<>();
    private final java.util.Set<String> knownUsers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** One device-local auth for every app (FirebaseUI asks by app). */
    public static FirebaseAuth getInstance(com.google.firebase.FirebaseApp app) {
        return instance;
    }

    /** Takes the device's language, as the real one does. */
    public void useAppLanguage() {
        languageCode = java.util.Locale.getDefault().toLanguageTag();
    }

    /** FirebaseUI reports its version at its start; nothing is sent anywhere. */
    public com.google.android.gms.tasks.Task<Void> setFirebaseUIVersion(String version) {
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    /** No sign-in is left pending on this device from an earlier run of the sign-in screen. */
    public com.google.android.gms.tasks.Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
    }

    /**
     * The e-mail sign-in of the sign-in screen: an address's first sign-in registers it with its
     * password on this device, later ones must give the same password. The user gets a fresh ID
     * token at each sign-in.
     */
    public com.google.android.gms.tasks.Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (passwords) {
            String known = passwords.putIfAbsent(email, password);
            if (known != null && !known.equals(password)) {
                return com.google.android.gms.tasks.Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."));
            }
        }
        return signIn(new FirebaseUser("uid-" + Integer.toHexString(email.toLowerCase().hashCode()), email, email, null, java.util.UUID.randomUUID().toString()));
    }

    /**
     * The sign-in with a provider's credential (FirebaseUI's Google button): the user is the one
     * the credential's Google ID token names, its sub, email, name and picture claims (the real
     * one reads them once Google's signature is checked; this one checks no signature). A token
     * that names no user is refused as the real one refuses an unknown user.
     */
    public com.google.android.gms.tasks.Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = ((GoogleAuthProvider.Credential) credential).idToken.split("\\.")[1];
            org.json.JSONObject claims = new org.json.JSONObject(new String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE), java.nio.charset.StandardCharsets.UTF_8));
            String picture = claims.optString("picture", null);
            return signIn(new FirebaseUser("uid-" + Integer.toHexString(("google.com:" + claims.getString("sub")).hashCode()), claims.optString("email", null),
                    claims.optString("name", null), picture == null ? null : android.net.Uri.parse(picture), java.util.UUID.randomUUID().toString()));
        } catch (RuntimeException | org.json.JSONException e) {
            return com.google.android.gms.tasks.Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
    }

    /** The sign-in through a provider's own page (FirebaseUI's Apple button): that page can't be reached here. */
    public com.google.android.gms.tasks.Task<AuthResult> startActivityForSignInWithProvider(android.app.Activity activity, FederatedAuthProvider provider) {
        return com.google.android.gms.tasks.Tasks.forException(new com.google.firebase.FirebaseNetworkException("A network error has occurred: the provider's sign-in page can't be reached."));
    }

    /** Makes the user the current one; a user new to this device is told as new. */
    private com.google.android.gms.tasks.Task<AuthResult> signIn(FirebaseUser user) {
        boolean isNew = knownUsers.add(user.getUid());
        updateCurrentUser(user);
        AdditionalUserInfo info = () -> isNew;
        return com.google.android.gms.tasks.Tasks.forResult(new AuthResult() {
            public FirebaseUser getUser() {
                return user;
            }

            public AdditionalUserInfo getAdditionalUserInfo() {
                return info;
            }
        });
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        // As the real one, a new listener hears of the current state, on the main thread.
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) main.post(() -> listener.onAuthStateChanged(this));
    }
}
