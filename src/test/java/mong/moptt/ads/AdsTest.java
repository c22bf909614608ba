package mong.moptt.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.ads.AdNetwork;
import app.ads.NativeAdManager;
import app.ads.NativeAdManagerProvider;
import app.ads.NativeAdViewBinder;
import mong.moptt.App;
import mong.moptt.EventBusWrapper;
import mong.moptt.R;
import mong.moptt.SerialValidator;
import mong.moptt.ptt.Post;
import mong.moptt.service.AppConfig;
import mong.moptt.service.PostReadTracker;
import mong.moptt.view.AdBannerView;
import stubs.ads.AdServer;

/**
 * Ads and read tracking (job 37, 38) with the ad stand-ins: the ad SDK's servers on 127.0.0.1
 * (stubs.ads.AdServer, reached through the dalvovel.adserver setting) and the Google Mobile Ads
 * stand-in, which fills every request.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer(0).start();
        System.setProperty(AdServer.SETTING, server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(AdServer.SETTING);
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void readingAPostSendsAReadEventToTheTracker() throws Exception {
        // App.onCreate has started the SDK (TrekAds.initialize), which told the stand-in.
        waitFor(() -> !server.inits().isEmpty());
        Post post = new Post();
        post.Title = "[問卦] stand-in";
        post.URL = "https://www.ptt.cc/bbs/Gossiping/M.1700000000.A.ABC.html";

        PostReadTracker.getInstance().reportRead("Gossiping", post);
        waitFor(() -> !server.reports().isEmpty());

        assertEquals(1, server.reports().size());
        String report = server.reports().get(0);
        assertTrue(report, report.contains("\"type\":\"read_post\""));
        assertTrue(report, report.contains("\"id\":\"Gossiping/M.1700000000.A.ABC\""));
        assertTrue(report, report.contains("\"categories\":[\"Gossiping\"]"));
    }

    @Test
    public void aNativeAdFromTheStandInNetworkIsShownInAListSlot() throws Exception {
        // The app config names the networks of each placement; the server sends it and the app
        // posts it to the managers.
        AppConfig.getInstance().nativeAdsPriorityByPlacement.put(AppConfig.NATIVE_AD_PLACEMENT_LIST, new String[]{"google"});
        EventBusWrapper.getInstance().post(AppConfig.getInstance());
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdManager manager = NativeAdManagerProvider.INSTANCE.getManager(AdNetwork.PLACEMENT_LIST);
        NativeAdManager.Session session = manager.createSession(activity);
        NativeAdViewBinder binder = session.newBinder(3);
        binder.setViewFactory((ad, parent) -> new AdBannerView(parent.getContext()));
        session.requestAd(binder);
        waitFor(binder::isAdReady);

        FrameLayout slot = new FrameLayout(activity);
        session.showAd(binder, slot);

        assertTrue(binder.isShowing());
        TextView headline = slot.findViewById(R.id.ad_headline);
        assertNotNull(headline);
        assertEquals("Stand-in ad", headline.getText().toString());
    }

    @Test
    public void theAdFreeKeyCheckRefusesAWrongKey() {
        App app = App.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f09c2e71b84d6");
        String code = SerialValidator.deviceIdCode(app);
        assertNotNull(code);

        assertFalse(SerialValidator.validatePair(code, "0000000000"));
        app.getPreferences().setSavedKey("0000000000");
        assertFalse(SerialValidator.isDeviceVerified(app));
        assertTrue(App.isAdAllowed());
    }
}
