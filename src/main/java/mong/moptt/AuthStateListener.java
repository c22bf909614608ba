/*
 * Shows the current Firebase user in the settings account view on an auth state callback, then
 * unregisters itself so it handles only one callback.
 */
package mong.moptt;

import com.google.firebase.auth.FirebaseAuth;

class AuthStateListener implements FirebaseAuth.AuthStateListener {
    final SettingsActivity activity;
    AuthStateListener(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        activity.binding.accountView.setUser(firebaseAuth.getCurrentUser());
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }
}
