package mong.moptt.ads;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalvovel.net.dto.Entity;
import com.dalvovel.net.dto.TrekJsonObject;
import com.dalvovel.net.trek.TrekAds;
import com.dalvovel.net.trek.sealed.ActionType;
import com.dalvovel.net.trek.tracker.Tracker;
import com.dalvovel.net.utils.UserInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import stubs.ads.AdServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchTrackerTest {
    @Test
    public void tracker() throws Exception {
        AdServer server = new AdServer(0).start();
        System.setProperty(AdServer.SETTING, server.url());
        Application app = RuntimeEnvironment.getApplication();
        TrekAds.initialize(app, "key", () -> {});
        Tracker t = new Tracker(app);
        t.setUser(UserInfoUtils.INSTANCE.getUserInfo()).setEntity(new Entity("id", "title", "post", "u", new ArrayList<>(), new ArrayList<>(), new TrekJsonObject())).setActionType(ActionType.READ_POST.INSTANCE).sendTrackerReport();
        for (int i = 0; i < 100 && server.reports().isEmpty(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("REPORTS " + server.reports() + " INITS " + server.inits());
        assertEquals(1, server.reports().size());
    }
}
