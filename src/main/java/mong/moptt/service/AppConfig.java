/*
 * Holds remotely controlled app settings in one shared instance: ad rates and placements, the
 * adult board list and feature toggles. load installs the copy cached in a JSON file, then starts
 * a remote fetch. When that fetch finishes without error, the current instance is written back to
 * the cache file and posted on the event bus. Every install goes through setInstance, which
 * ignores null and applies the test-build overrides.
 */
package mong.moptt.service;

import app.ansi.AppLog;
import app.ansi.OfflineWorker;
import app.ansi.ArgHolder;
import app.ansi.Result;

import java.util.Objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mong.moptt.EventBusWrapper;
import mong.moptt.JsonFileStore;
import mong.moptt.extensions.FlagDefaults;

public class AppConfig implements Serializable {
    /**
     * Starts as the defaults below, so callers get a usable object before load runs, or when
     * neither the cache file nor the remote fetch yields a config.
     */
    private static AppConfig _config = new AppConfig();
    private static final String CACHE_FILE_NAME = "app-config";
    private static final Boolean TREK_TEST_BUILD = FlagDefaults.isDisabled(false);
    private static final String TAG = "AppConfig";

    public static final String NATIVE_AD_PLACEMENT_CONTENT = "content";
    public static final String NATIVE_AD_PLACEMENT_LIST = "list";

    public boolean trek = false;
    public int contentNativeRate = 0;
    public int contentAdMode = 0;
    public Map<String, String[]> nativeAdsPriorityByPlacement = new HashMap<>();
    public String[] boards18x = new String[] { "sex" };
    public boolean admobVideoBannerEnabled = false;
    public boolean setUserAgentOnWebsocket = false;

    private AppConfig() { }

    static AppConfig getCurrent() {
        return _config;
    }

    static void apply(AppConfig config) {
        setInstance(config);
    }

    public static AppConfig getInstance() {
        return _config;
    }

    public static void load() {
        AppLog.info(TAG, "Loading cache app config...");
        // On a first run this read may give null; setInstance then keeps the current instance.
        AppConfig cacheConfig = JsonFileStore.INSTANCE.readJson(CACHE_FILE_NAME, AppConfig.class);
        setInstance(cacheConfig);

        AppLog.info(TAG, "Fetching cache app config...");
        fetchRemote();
    }

    private static void setInstance(AppConfig config) {
        if (config == null) {
            return;
        }

        // When this flag is set, every installed config, cached or remote, gets trek true and
        // contentNativeRate 100, overriding the values received.
        if (TREK_TEST_BUILD) {
            config.trek = true;
            config.contentNativeRate = 100;
        }

        _config = config;
    }

    private static void fetchRemote() {
        new OfflineWorker() {
            @Override
            protected void compute(ArgHolder args) {
                AppConfig config = MoPttService.getInstance().fetchAppConfig();
                if (config == null) {
                    return;
                }

                AppConfig.apply(config);
            }

            @Override
            protected void onResult(Result result) {
                // This also runs when compute returned early on a null remote config; getCurrent
                // is then the cached or default instance, and that is rewritten and reposted.
                if (result.getError() == null && getCurrent() != null) {
                    JsonFileStore.INSTANCE.writeJson(CACHE_FILE_NAME, getCurrent());
                    EventBusWrapper.getInstance().post(getCurrent());
                }
            }
        }.execute2();
    }

    public boolean isBoard18x(String boardName) {
        return boards18x != null && Arrays.asList(boards18x).contains(boardName);
    }

    public boolean hasContentNativeAds() {
        return contentNativeRate > 0;
    }

    public boolean hasNativeAdPriority(String placement, String which) {
        // A placement with no priority list gives false; otherwise the result is true only when
        // which appears in that placement's list.
        if (nativeAdsPriorityByPlacement.get(placement) == null) {
            return false;
        }
        return Arrays.asList(Objects.requireNonNull(nativeAdsPriorityByPlacement.get(placement))).contains(which);
    }

    public boolean isAdultBoard(String boardName) {
        // Gossiping and Beauty never count as adult, even if listed; with the default list
        // {"sex"}, "sex" gives true and any other name gives false.
        return boardName != null && !boardName.equals("Gossiping") && !boardName.equals("Beauty") && isBoard18x(boardName);
    }
}
