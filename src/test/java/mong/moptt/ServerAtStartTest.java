/*
 * Checks what the app loads from its REST server at start: the config values, the announcement
 * dialog on the home screen, and the login message in the login dialog. The server is started and
 * filled once in a BeforeClass method, and its server-list file path goes into a system property
 * before any activity is built. The test launches the main activity as the launcher would, then
 * waits with RestStandIn.await for each asynchronous result.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import mong.moptt.service.AppConfig;
import mong.moptt.service.RestStandIn;
import stubs.rest.RestServer;

/**
 * Jobs 35 and 36: the app, started with the REST stand-in named by its server list, loads its
 * config and shows the new announcement on the home screen and the login message in the login
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ServerAtStartTest {
    /**
     * One server is shared by the whole class; port 0 lets the system pick a free port.
     */
    static RestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before the app starts: App.onCreate reads the server list and loads the config
        server = new RestServer(0);
        File list = File.createTempFile("servers", ".properties");
        server.writeServerList(list);
        System.setProperty(ServerList.SETTING, list.getPath());
        // The config's values are what the test later awaits. Of the two notifications, the one
        // tagged login is expected in the login dialog; the other is expected in the home screen's
        // dialog.
        server.publish("/api/config/android", JsonParser.parseString("{contentNativeRate:7, boards18x:['sex','Gossiping18']}").getAsJsonObject());
        server.publish("/notification", JsonParser.parseString("{tag:'公告', title:'新功能上線', message:'書籤可以同步了'}").getAsJsonObject());
        server.publish("/notification", JsonParser.parseString("{tag:'login', title:'登入提示', message:'今晚維修'}").getAsJsonObject());
    }

    @Test
    public void theConfigIsLoadedAndTheAnnouncementAndLoginMessageShown() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup()) {
            // The await ends only once contentNativeRate is 7, the published value, so a config
            // that was not loaded from the server cannot pass.
            RestStandIn.await(() -> AppConfig.getInstance() != null && AppConfig.getInstance().contentNativeRate == 7);
            assertTrue(AppConfig.getInstance().isBoard18x("Gossiping18"));

            RestStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals("書籤可以同步了", ((TextView) shown.findViewById(R.id.text)).getText().toString());

            // The login dialog is not built automatically; its intent is taken from the main
            // activity's queue of started activities and then built by hand.
            Intent login = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(LoginDialog.class.getName(), login.getComponent().getClassName());
            try (ActivityController<LoginDialog> d = Robolectric.buildActivity(LoginDialog.class, login).setup()) {
                TextView message = d.get().findViewById(R.id.ptt_message);
                RestStandIn.await(() -> message.getVisibility() == View.VISIBLE);
                // The login message's expected form is its title in brackets followed by its
                // message text.
                assertEquals("【登入提示】今晚維修", message.getText().toString());
            }
        }
    }
}
