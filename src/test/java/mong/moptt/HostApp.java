package mong.moptt;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;

import mong.moptt.ptt.PttClientManager;
import mong.moptt.service.SessionManager;

/**
 * The app as a device starts it: before Application.onCreate the system runs the content
 * providers of the manifest, among them Firebase's FirebaseInitProvider. Robolectric does not run
 * providers first, so this does their step (FirebaseInitProvider's, FirebaseUI's
 * AuthUiInitProvider's and the Facebook SDK's FacebookInitProvider's) and then runs App.onCreate
 * unchanged.
 * Two more steps a device's fresh process gives: no process-wide database helper left from an
 * earlier start (Robolectric closes each test's databases and starts a new app for each test,
 * while static singletons such as the database helper and the BBS session managers would outlive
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
        freshProcess();
        asOnDalvik("retrofit2.Platform");
        FirebaseApp.initializeApp(this);
        // FirebaseUI's AuthUiInitProvider, the other provider of the manifest
        com.firebase.ui.auth.AuthUI.setApplicationContext(this);
        com.facebook.FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }

    /**
     * Loads a library class that chooses its platform by the VM's name as it loads on a device
     * (Retrofit then hands enqueued calls' results to the main thread, as the app expects).
     */
    static void asOnDalvik(String className) {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** No process-wide singleton left from an earlier app in this JVM, as in a new process. */
    static void freshProcess() {
        DatabaseHelper.instance = null;
        try {
            set(SessionManager.class, "instance", null);
            set(PttClientManager.class, "defaultManager", null);
            set(PttClientManager.class, "defaultTaskId", null);
            Field managers = PttClientManager.class.getDeclaredField("managers");
            managers.setAccessible(true);
            ((Map<?, ?>) managers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
