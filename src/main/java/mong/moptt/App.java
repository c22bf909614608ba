/*
 * Application subclass that sets up process-wide services once per process and exposes the single
 * App instance through static accessors. onCreate stores the instance and the AppSettings first,
 * because the static helpers and the settings-backed checks read them. It then registers a
 * foreground/background observer that refetches Firebase Remote Config on each start, and installs
 * a crash handler that only logs ad worker failures. Next it configures Remote Config, ads, night
 * mode, image caching, chat and push channels, and runs a ten-day cache cleanup. Static helpers
 * cover the ad-allowed check, Play Services checks with a rate-limited dialog, and recursive file
 * deletion and sizing.
 */
package mong.moptt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.ads.internal.util.process.ProcessUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.ads.NativeAdManagerProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.ansi.DialogHelper;
import app.ansi.Log2;
import app.ansi.AppLog;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mong.moptt.ad.AdNetworkInitializer;
import mong.moptt.chat.ChatClientBase;
import mong.moptt.service.AppConfig;

public class App extends Application {
    /**
     * Set in onCreate; getContext, getInstance and getApp return or dereference it, so calling
     * them before onCreate fails or yields null.
     */
    private static App instance;
    private boolean cacheInitialized = false;
    /**
     * Defaults to true, so ads stay allowed if the device check throws before it ever succeeds.
     */
    private static boolean adAllowed = true;
    private static boolean adChecked = false;
    private AppSettings preferences;
    /**
     * Updated by the process lifecycle observer registered in onCreate: false after onStart, true
     * after onStop.
     */
    private boolean inBackground = true;
    private FirebaseAnalytics analytics;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static App getInstance() {
        return instance;
    }

    public static boolean isAdAllowed() {
        try {
            // The result is cached after the first call that does not throw; if the check throws,
            // adChecked stays false and the check is retried on the next call.
            if (!adChecked) {
                adAllowed = !SerialValidator.isDeviceVerified(instance.getApplicationContext());
                adChecked = true;
            }
        } catch (Exception e) {}
        return adAllowed;
    }

    public static boolean checkPlayServices(Context context, boolean useDialog) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // A status of 0 is the Play Services success code; any other status returns false whether
        // or not a dialog is shown.
        if (status != 0) {
            if (useDialog && context instanceof Activity) {
                Calendar settingsTime = Calendar.getInstance();
                settingsTime.setTime(getInstance().getPreferences().getLastPlayServicesCheckDate());
                // Limits the prompt to once every three days: a last check on day 1 makes the
                // dialog eligible again only after day 4.
                settingsTime.add(Calendar.DAY_OF_YEAR, 3);

                if (new Date().after(settingsTime.getTime())) {
                    // Resolvable errors get the Play Services dialog, which can guide the user to
                    // a fix; other errors get a plain message instead.
                    if (googleApiAvailability.isUserResolvableError(status)) {
                        showPlayServicesDialog((Activity) context, status);
                    } else {
                        DialogHelper.showMessage(context, "你的裝置未安裝Google Play Services，有可能會造成App部分功能運作不正常。若有發生任何問題請洽客服信箱尋求協助。", "哎唷！", 1);
                    }
                    // The date is saved whichever branch ran, so either prompt starts the same
                    // three-day wait.
                    getInstance().getPreferences().setLastPlayServicesCheckDate(new Date());
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Deletes children depth-first before the entry itself, since a directory must be empty to be
     * deleted; it stops at the first failure and returns false. A null argument counts as success.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteRecursive(new File(fileOrDirectory, child))) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory == null || fileOrDirectory.delete();
    }

    public static App getApp() {
        return instance;
    }

    /**
     * Sums file lengths recursively; listFiles returns null for an unreadable directory or a
     * non-directory, which adds 0.
     */
    private static long directorySize(File directory) {
        long length = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) length += file.length();
                else if (file.isDirectory()) {
                    length += directorySize(file);
                }
            }
        }
        return length;
    }

    public static File getPicturesFolder() {
        String PicturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File folder = new File(PicturePath + "/MoPTT");
        // The mkdirs result is not checked, so the folder is returned even when it could not be
        // created.
        folder.mkdirs();
        return folder;
    }

    private void initPushService() {
        PushMessageService.createNotificationChannels(this);
    }

    private void initImageLoader() {
        // Guards against configuring the global ImageLoader a second time in the same process.
        if (cacheInitialized) {
            return;
        }
        // Universal Image Loader
        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565) // half the size of the ARGB_8888 default
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Limits decoded and cached image size to half the screen width; for example, a
        // 1080-pixel-wide screen gives a 540×540 maximum.
        int maxSize = metrics.widthPixels / 2;

        File directory = StorageUtils.getCacheDirectory(getApplicationContext());
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(maxSize, maxSize)
                .diskCacheExtraOptions(maxSize, maxSize, null)
                .memoryCache(new LruMemoryCache(10 * 1024 * 1024));
        // If the 50 MiB disk cache cannot be created, the error is logged and the configuration is
        // built without it rather than failing startup.
        try {
            config.diskCache(new LruDiskCache(directory, new Md5FileNameGenerator(), 50 * 1024 * 1024));
        } catch (IOException ex) {
            AppLog.error("App", ex.getMessage(), ex);
        }
        ImageLoaderConfiguration finalConfig = config.build();
        ImageLoader.getInstance().init(finalConfig);
        cacheInitialized = true;
    }

    public static void showPlayServicesDialog(final Activity context, int status) {
        // getErrorDialog can return null when no dialog applies, hence the check below; the cancel
        // listener shows a plain message when the user dismisses the dialog.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(context, status, 65281,
                (dialog1) ->
                        DialogHelper.showMessage(context, "未安裝Google Play Services有可能會造成App部分功能運作不正常。若有發生任何問題請洽客服信箱尋求協助。", "哎唷！", 1)
        );
        if (dialog != null) {
            dialog.show();
        }
    }

    private static void clearCache(Context context) {
        // Exceptions are swallowed so a failed cleanup never stops startup; deleteRecursive also
        // removes the cache directory itself.
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are loaded before onCreate or any other
        // code touches their classes.
        androidx.multidex.MultiDex.install(this);
    }

    public AppSettings getPreferences() {
        return preferences;
    }

    /**
     * Returns the same AppSettings object as getPreferences; both return null before onCreate
     * runs.
     */
    public AppSettings getSettings() {
        return preferences;
    }

    public void exitApp(Activity context) {
        // Moves the task to the back before the process is killed.
        context.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public void fetchRemoteConfig() {
        final com.google.firebase.remoteconfig.FirebaseRemoteConfig mFirebaseRemoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        AppLog.info("App", "Fetch Firebase Remote Configs....");
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener((result) -> {
            if (result.isSuccessful()) {
                AppLog.info("App", "Firebase Remote Config fetched");
                // fetchAndActivate reports true only when newly fetched values were activated, and
                // a null result counts as false, so the event is posted only when values actually
                // changed.
                boolean updated = result.getResult() != null && result.getResult();
                if (updated) {
                    AppLog.info("App", "Config updated");
                    EventBusWrapper.getInstance().post(new FinalBase());
                }
            } else {
                // A failed fetch is only logged; the defaults or the previously activated values
                // stay in effect.
                AppLog.debug("App", "Firebase Remote Config fetch failed");
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before creating AppSettings, because getContext dereferences the static
        // instance.
        instance = this;
        preferences = new AppSettings(getContext());

        Log2.debug("App", "App onCreate");
        // From Android P on, each process using WebView needs its own data directory, so processes
        // other than the main package process get their process name as the suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log2.debug("App", "Pid: " + android.os.Process.myPid());
            ActivityManager am =  (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            ArrayList<String> apps = new ArrayList<>();
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo l : list) {
                apps.add("[pid:" + l.pid + ", name:" + l.processName + "]");
            }
            AppLog.verbose("App", String.join(",", apps.toArray(new String[0])));
            String processName = ProcessUtils.getProcessName(this);
            AppLog.info("App", "Process name: " + processName);
            if (processName != null && !getPackageName().equals(processName)){
                Log2.debug("App", "WebView.setDataDirectorySuffix(\"" + processName + "\")");
                WebView.setDataDirectorySuffix(processName);
            }
        }

        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                AppLog.info("App", "move to foreground");
                inBackground = false;
                // Refetches on every return to the foreground; the 1800-second minimum fetch
                // interval set below limits how often a fetch actually reaches the network.
                fetchRemoteConfig();
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                AppLog.info("App", "move to background");
                inBackground = true;
            }
        });

        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Exceptions on ad worker threads are only logged instead of crashing the app
            if (thread.getName().startsWith("AdWorker")) {
                Log.w("ADMOB", "AdWorker thread thrown an exception.", e);
            } else {
                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, e);
                } else {
                    throw new RuntimeException("No default uncaught exception handler.", e);
                }
            }
        });

        // Reading the count runs on a background thread, keeping it off the main thread during
        // startup.
        AsyncTask.execute(() ->
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("new_post_widgets", NewPostsNotification.count())
        );

        FirebaseAnalytics.getInstance(this)
                .setUserProperty("app_version", "2026101300");

        // Firebase
        final com.google.firebase.remoteconfig.FirebaseRemoteConfig mFirebaseRemoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1800)
                .build();
        // Settings and defaults are applied asynchronously; until the defaults finish loading,
        // reads can return the library's static defaults.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        AdNetworkInitializer.initialize(this);
        AdsInitKt.initAds(this);
        // A background color of 0 selects night mode; any other value forces day mode.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode((preferences.getBackgroundColor() == 0) ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        ServerList.initialize(this);
        initImageLoader();
        ChatClientBase.fetchConfig();
        initPushService();

        Calendar settingsTime = Calendar.getInstance();
        settingsTime.setTime(preferences.getLastClearCacheDate());
        // Cleanup runs at most once every ten days: a last clear on day 1 triggers the next one on
        // the first launch after day 11.
        settingsTime.add(Calendar.DAY_OF_YEAR, 10);

        // Any exception skips saving the new clear date, so the cleanup is retried on the next
        // launch.
        try {
            if (new Date().after(settingsTime.getTime())) {
                AppLog.verbose("App", "[Clear Cache] Clear webview cache...");
                AppLog.verbose("App", "[Clear Cache] Cache size: " + directorySize(getContext().getCacheDir()) + " bytes");
                clearCache(getContext());
                // Removes WebView database files from the app's database directory along with the
                // cache contents.
                getContext().deleteDatabase("webview.db");
                getContext().deleteDatabase("webviewCache.db");
                getContext().deleteDatabase("webviewCookiesChromium.db");
                preferences.setLastClearCacheDate(new Date());
                Calendar nextTime = Calendar.getInstance();
                nextTime.setTime(preferences.getLastClearCacheDate());
                nextTime.add(Calendar.DAY_OF_YEAR, 10);
                AppLog.verbose("App", "[Clear Cache] Next expire date: " + DateFormat.getDateFormat(getContext()).format(nextTime.getTime()));
            }
        } catch (Exception e) {}

        AppConfig.load();

        NativeAdManagerProvider.INSTANCE.init();
    }

    public FirebaseAnalytics getAnalytics() {
        // Created lazily on first use and reused afterward.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }
}
