package mong.moptt;

import com.google.firebase.FirebaseApp;

/**
 * The app as a device starts it: before Application.onCreate the system runs the content
 * providers of the manifest, among them Firebase's FirebaseInitProvider. Robolectric does not run
 * providers first, so this does that one step and then runs App.onCreate unchanged.
 * Two more steps a device's fresh process gives: no process-wide database helper left from an
 * earlier start (Robolectric closes each test's databases, while the static helper would outlive
 * them), and a runtime handler under Crashlytics' one that reports an uncaught exception
 * (Crashlytics calls System.exit when it finds none, which ended the test JVM without a word).
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("FATAL EXCEPTION in thread " + thread.getName());
                e.printStackTrace();
            });
        }
        DatabaseHelper.instance = null;
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
