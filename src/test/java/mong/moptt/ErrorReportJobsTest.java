/*
 * Runs three debug and error-report actions from the settings screen against a local RestServer.
 * The first opens the simulated error report dialog, sends it, and polls the server until the
 * report arrives. The second writes an app log line, exports the logs and reads it back from the
 * zip. The third triggers the debug info action and checks that it starts a send-mail chooser with
 * an attached stream. One server is shared by the class and is found through a server list file
 * named by a system property.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.rest.RestServer;

/**
 * Debug logs and error reports (job 34): the error report of Settings' "simulate an error
 * report" is posted to the function server (the REST stand-in); the debug logs are zipped for
 * a mail. (Waiting in src/test/pending until the App cycle compiles; not yet run.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ErrorReportJobsTest {
    static RestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RestServer(0);
        File list = File.createTempFile("servers", ".properties");
        // The server writes its own address into a properties file, and the ServerList setting
        // points the app at that file.
        server.writeServerList(list);
        System.setProperty(ServerList.SETTING, list.getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        // Clearing the property keeps later test classes in the same JVM from reading a list for a
        // server that is now closed.
        System.clearProperty(ServerList.SETTING);
    }

    @Test
    public void simulatedErrorReportIsPostedToTheFunctionServer() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.onSimErrorReportClicked(null);
        // Running the main looper's pending tasks commits the dialog fragment so it can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ErrorReportDialog dialog = (ErrorReportDialog) activity.getSupportFragmentManager().findFragmentByTag("Error Reporter");
        assertTrue(dialog.reportView.getText().toString().contains("java.lang.Exception\nTest"));
        // Pressing the dialog's send button posts the report; the request finishes asynchronously.
        dialog.getView().findViewById(R.id.Report_SendButton).performClick();

        List<JsonObject> reports = server.getReports("error-report");
        // Polls for up to 100 rounds of 50 ms (about 5 s), idling the main looper each round so
        // that any callback posted there can run.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            reports = server.getReports("error-report");
        }
        // Exactly one report is expected, so a report sent twice fails here as well.
        assertEquals(1, reports.size());
        assertEquals("android", reports.get(0).get("platform").getAsString());
        assertTrue(reports.get(0).get("info").getAsString().contains("Stack trace:"));
    }

    @Test
    public void debugLogsAreZippedWithTheAppLog() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppLogger.getInstance().info("ErrorReportJobsTest", "a line to export");
        AtomicReference<File> exported = new AtomicReference<>();
        // The callback must have been called by the time exportLogs returns, because the result is
        // read straight after it.
        LogExporter.exportLogs(activity, false, exported::set);
        assertNotNull(exported.get());
        try (ZipFile zip = new ZipFile(exported.get())) {
            String log = new String(zip.getInputStream(zip.getEntry("moptt-logs.log")).readAllBytes());
            // The logged line appears in the zipped file as the tag, a colon and the message.
            assertTrue(log.contains("ErrorReportJobsTest: a line to export"));
        }
    }

    @Test
    public void sendingDebugInfoOpensAMailWithTheLogs() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The positive button is clicked with no dialog object, so the listener has to work from
        // the activity alone.
        new DebugInfoClickListener(activity).onClick(null, android.content.DialogInterface.BUTTON_POSITIVE);
        // The started activity is a chooser; the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
