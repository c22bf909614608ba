package mong.moptt;

import com.google.firebase.auth.FirebaseAuth;

class AuthStateListener implements FirebaseAuth.a_2 {
    final SettingsActivity activity;
    AuthStateListener(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void a(FirebaseAuth firebaseAuth) {
        activity.binding.accountView.setUser(firebaseAuth.getCurrentUser());
        FirebaseAuth.getInstance().o(this);
    }
}
