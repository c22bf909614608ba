package mong.moptt;

import com.google.firebase.FirebaseApp;

/**
 * The app as a device starts it: before Application.onCreate the system runs the content
 * providers of the manifest, among them Firebase's FirebaseInitProvider. Robolectric does not run
 * providers first, so this does that one step and then runs App.onCreate unchanged.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
