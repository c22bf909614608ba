/*
 * Starts a local ad server, puts its URL in the AdServer.SETTING system property, initializes
 * TrekAds and sends one read-post tracker report for an Entity. It then polls until the server has
 * recorded both an init and a report and checks the report's JSON, with the property and server
 * undone in finally.
 */
package com.dalvovel.net.trek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvovel.net.dto.Entity;
import com.dalvovel.net.dto.TrekJsonObject;
import com.dalvovel.net.trek.sealed.ActionType;
import com.dalvovel.net.trek.sealed.EntityType;
import com.dalvovel.net.trek.tracker.Tracker;
import com.dalvovel.net.utils.UserInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.ads.AdServer;

/**
 * The embedded ad SDK's start and its tracker, with its servers' stand-in reached through the
 * dalvovel.adserver setting: the start sends the app's settings, a report reaches the tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrekTrackerTest {

    @Test
    public void theSdkStartsAndItsTrackerRecordsARead() throws Exception {
        // The server is built with 0 and its URL is read back with url(), so no fixed address is
        // assumed.
        AdServer server = new AdServer(0).start();
        System.setProperty(AdServer.SETTING, server.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            TrekAds.initialize(app, "client", () -> { });

            List<String> categories = new ArrayList<>();
            categories.add("Gossiping");
            TrekJsonObject meta = new TrekJsonObject();
            meta.put("publishedDate", 1700000000000L);
            Entity post = new Entity("Gossiping/M.1700000000.A.ABC", "[問卦] stand-in", EntityType.POST.INSTANCE.getType(),
                    "https://www.ptt.cc/bbs/Gossiping/M.1700000000.A.ABC.html", categories, new ArrayList<>(), meta);
            new Tracker(app).setUser(UserInfoUtils.INSTANCE.getUserInfo())
                    .setEntity(post)
                    .setActionType(ActionType.READ_POST.INSTANCE)
                    .sendTrackerReport();
            // At most 400 rounds of idling the main looper and sleeping 25 ms, about 10 s of
            // sleep; the loop stops once both lists hold something.
            for (int i = 0; i < 400 && (server.inits().isEmpty() || server.reports().isEmpty()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }

            // The counts must be exactly one each, so a repeated start or a repeated report fails
            // here.
            assertEquals(1, server.inits().size());
            assertEquals(1, server.reports().size());
            String report = server.reports().get(0);
            // The report is matched as raw text, so these keys must appear with no spaces around
            // the colons.
            assertTrue(report, report.contains("\"type\":\"read_post\""));
            assertTrue(report, report.contains("\"id\":\"Gossiping/M.1700000000.A.ABC\""));
            assertTrue(report, report.contains("\"publishedDate\":1700000000000"));
        } finally {
            // Runs even when an assertion fails, so later tests see no leftover setting and no
            // open server.
            System.clearProperty(AdServer.SETTING);
            server.stop();
        }
    }
}
