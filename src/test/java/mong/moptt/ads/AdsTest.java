package mong.moptt.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mong.moptt.App;
import mong.moptt.SerialValidator;
import stubs.ads.AdServer;

/**
 * The ad-free key check (SerialValidator) the key dialog rests on. The app's start reaches the ad
 * SDK's servers, here the stand-in on 127.0.0.1 (stubs.ads.AdServer, through the dalvovel.adserver
 * setting). The ads and the read event on the screens: mong.moptt.AdScreensTest.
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
