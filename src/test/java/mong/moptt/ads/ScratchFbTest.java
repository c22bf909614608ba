package mong.moptt.ads;

import android.app.Application;
import android.os.Looper;

import com.facebook.ads.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchFbTest {
    @Test
    public void fb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("INIT? " + AudienceNetworkAds.isInitialized(app));
        com.facebook.FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        AudienceNetworkAds.buildInitSettings(app).withInitListener(r -> System.out.println("INITRESULT " + r.isSuccess() + " " + r.getMessage())).initialize();
        NativeBannerAd ad = new NativeBannerAd(app, "YOUR_FB_LIST_PLACEMENT_ID");
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new NativeAdListener() {
            public void onMediaDownloaded(Ad a) {}
            public void onError(Ad a, AdError e) { System.out.println("FBERROR " + e.getErrorMessage()); }
            public void onAdLoaded(Ad a) { System.out.println("FBLOADED"); }
            public void onAdClicked(Ad a) {}
            public void onLoggingImpression(Ad a) {}
        }).build());
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("INIT2? " + AudienceNetworkAds.isInitialized(app));
    }
}
