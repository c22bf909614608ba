/*
 * Drives the app's post screen and post list under Robolectric against local servers that start
 * once for the whole class: an ad server that also collects tracker reports, a REST server that
 * publishes the app config and a server list, and a BBS loaded from a copy of a JSON data file.
 * System properties set before any test runs tell the app where each server is, and they are
 * cleared afterwards. A test first polls until the fetched config or remote flags are visible.
 * Then it builds the screen, polls the main looper until the ad text appears, and checks where the
 * ad sits or what was reported.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import app.ads.NativeAdViewBinder;
import app.connect.ConnectionConfig;
import app.connect.ConnectionKind;
import bbs.StandInBbs;
import mong.moptt.ad.AdContainer;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PttClient2;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.service.AppConfig;
import mong.moptt.view.PostContentBoxNew;
import mong.moptt.view.PostListView;
import stubs.ads.AdServer;
import stubs.rest.RestServer;

/**
 * Jobs 37 and 38 on the app's screens: the banner under a post's content, native ads in a post
 * list as the flags say and after a post read from the BBS, the key dialog behind the post header,
 * and the read event a post read sends to the tracker. Stand-ins: the BBS (stubs/server/bbs), the
 * app's REST server, whose config names the Google network for the list and content placements,
 * the ad SDK's servers (stubs.ads.AdServer, the tracker) and Google Mobile Ads, which fills every
 * request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AdScreensTest {
    /**
     * Shared by every test in the class; readingAPostSendsAReadEventToTheTracker searches its
     * reports() for the read event.
     */
    static AdServer ads;
    static RestServer rest;
    static StandInBbs bbs;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Port 0 asks for any free port, so url() is the address actually bound, and that address
        // is what goes into AdServer.SETTING.
        ads = new AdServer(0).start();
        System.setProperty(AdServer.SETTING, ads.url());
        rest = new RestServer(0);
        // contentNativeRate 100 is the value openPost and readPostFromBbs wait for, as the sign
        // that this config has reached AppConfig; both placements list "google" as their only
        // network.
        rest.publish("/api/config/android", JsonParser.parseString("{\"contentNativeRate\": 100, \"trek\": true,"
                + " \"nativeAdsPriorityByPlacement\": {\"list\": [\"google\"], \"content\": [\"google\"]}}").getAsJsonObject());
        // The server list written here points the app at the REST server, and its path travels
        // through ServerList.SETTING.
        File list = File.createTempFile("servers", ".properties");
        rest.writeServerList(list);
        System.setProperty(ServerList.SETTING, list.getPath());
        // The BBS is started on a temporary copy, so the file under stubs/server/bbs is not the
        // one it is handed.
        Path data = Files.createTempFile("bbs-data", ".json");
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        bbs = StandInBbs.start(data);
        // The app's telnet client reaches the BBS on loopback at the port the BBS picked.
        System.setProperty(PttClient.TELNET_ADDRESS_PROPERTY, "127.0.0.1:" + bbs.getPort());
    }

    @AfterClass
    public static void stopStandIns() {
        System.clearProperty(AdServer.SETTING);
        System.clearProperty(ServerList.SETTING);
        System.clearProperty(PttClient.TELNET_ADDRESS_PROPERTY);
        ads.stop();
        rest.close();
    }

    /**
     * Polls up to 200 rounds; each round advances the paused main looper by 25 ms and sleeps 25 ms
     * so that network threads can post back. On timeout it returns quietly, so the assertion after
     * each call is what reports the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    /** The device has Google Play services (the banner is shown only then). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Waits for the config and passes a Post with ID 1 as JSON, with board SYSOP and type 1.
     * setup() then runs the activity through create, start and resume. No BBS session is set up
     * beforehand.
     */
    static PostContentActivity openPost() throws Exception {
        waitFor(() -> AppConfig.getInstance().contentNativeRate == 100);
        Post post = new Post();
        post.ID = 1;
        post.Title = "[公告] 歡迎來到站內";
        post.Author = "sysop";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostContentActivity.class)
                .putExtra("board", "SYSOP").putExtra("post", post.toJson()).putExtra("type", 1);
        return Robolectric.buildActivity(PostContentActivity.class, intent).setup().get();
    }

    /** The user, signed in on the BBS, opens the first post of a board; the screen reads it from the BBS. */
    static PostContentActivity readPostFromBbs(String board, String title, String author) throws Exception {
        // Same intent as openPost, but the controller is built before setup, so getTaskId() can
        // pick the PttClientManager client the screen will use. That client is connected and
        // logged in before the screen resumes.
        waitFor(() -> AppConfig.getInstance().contentNativeRate == 100);
        Post post = new Post();
        post.ID = 1;
        post.Title = title;
        post.Author = author;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostContentActivity.class)
                .putExtra("board", board).putExtra("post", post.toJson()).putExtra("type", 1);
        ActivityController<PostContentActivity> screen = Robolectric.buildActivity(PostContentActivity.class, intent);
        EmailVerifyPage client = PttClientManager.getOrCreate(screen.get().getTaskId()).getClient();
        client.timeout = 5000;
        // assertNull treats a null return from connect and login as success.
        assertNull(client.connect(ConnectionConfig.create(1, ConnectionKind.ofPort(23)), null));
        assertNull(client.login("mopttuser", "mopttpass", false, PttClient2.CallbackWrapper.of(false)));
        // Loads the board's post list on the client, so the screen can read post 1 from the BBS.
        client.fetchPostList(board);
        return screen.setup().get();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; returns null
     * if there is none.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void aPostShowsTheBannerUnderItsContent() throws Exception {
        PostContentActivity activity = openPost();
        // findAd returns the first AdContainer in depth-first order, so this takes the banner to
        // be the first one in the window.
        AdContainer banner = findAd(activity.getWindow().getDecorView());
        waitFor(() -> findText(banner, "Stand-in ad") != null);

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(findText(banner, "Stand-in ad"));
        // the banner is the row under the screen's content
        LinearLayout column = (LinearLayout) banner.getParent();
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        // If the banner were the column's first child, indexOfChild minus 1 would be -1 and
        // getChildAt would give null, failing on the next line.
        View content = column.getChildAt(column.indexOfChild(banner) - 1);
        assertNotNull(content.findViewById(R.id.content_box));
    }

    @Test
    public void aPostPlacesANativeAdAfterItsContent() throws Exception {
        PostContentActivity activity = readPostFromBbs("SYSOP", "[公告] 歡迎來到站內", "sysop");
        PostContentBoxNew box = activity.findViewById(R.id.content_box);
        waitFor(() -> findText(box, "Stand-in ad") != null);

        // This text comes from the BBS data, which shows the body was read from the BBS rather
        // than from the intent.
        assertNotNull(findText(box, "歡迎來到本站！"));
        assertTrue(findText(box, "Stand-in ad").isShown());
    }

    @Test
    public void readingAPostSendsAReadEventToTheTracker() throws Exception {
        readPostFromBbs("Gossiping", "[問卦] 今天天氣如何", "mopttuser");
        // The id is the board and the post's file name from the BBS data, matched as a raw JSON
        // fragment of each report.
        String id = "\"id\":\"Gossiping/M.1GossipA1.A\"";
        waitFor(() -> ads.reports().stream().anyMatch(r -> r.contains(id)));

        List<String> reports = ads.reports().stream().filter(r -> r.contains(id)).collect(Collectors.toList());
        // Exactly one report may carry this id, so a second send of the same read would fail here.
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("\"type\":\"read_post\""));
        assertTrue(reports.get(0), reports.get(0).contains("\"categories\":[\"Gossiping\""));
    }

    /**
     * Same depth-first walk as findText, matching on type instead of text.
     */
    static AdContainer findAd(View v) {
        if (v instanceof AdContainer) return (AdContainer) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdContainer found = findAd(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aPostListPlacesNativeAdsAsTheFlagsSay() throws Exception {
        // A bare AppCompatActivity only supplies a context, so PostListView is built on its own.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PostListView list = new PostListView(activity, null);
        // Remote config arrives asynchronously; a positive ListNativeAdNum means the flags were
        // fetched.
        waitFor(() -> FirebaseRemoteConfig.getInstance().getLong(FeatureFlag.ListNativeAdNum.getKey()) > 0);
        long first = FirebaseRemoteConfig.getInstance().getLong(FeatureFlag.ListNativeAdNum.getKey());
        long every = FirebaseRemoteConfig.getInstance().getLong(FeatureFlag.ListNativeAdEvery.getKey());
        assertEquals(3, first);
        assertEquals(10, every);
        // Thirty posts with IDs from 30 down to 1.
        Post[] posts = new Post[30];
        for (int i = 0; i < posts.length; i++) {
            posts[i] = new Post();
            posts[i].ID = posts.length - i;
            posts[i].Title = "[閒聊] post " + posts[i].ID;
            posts[i].Author = "second";
        }
        list.setPosts(posts);

        // the rows in list order, besides the progress row (at the top when stacked from bottom)
        int n = list.getAdapter().getCount() - 1;
        boolean fromBottom = list.isStackFromBottom();
        List<Integer> adRows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // When stacked from bottom, list order runs from adapter position n down to 1,
            // skipping the progress row at position 0. Otherwise it runs from 0 up to n - 1.
            if (list.getAdapter().getItem(fromBottom ? n - i : i) instanceof NativeAdViewBinder) adRows.add(i);
        }
        // ListNativeAdNum ads at most, each more than ListNativeAdEvery rows after the last one
        assertEquals(List.of(0, 12, 24), adRows);

        // the first row shows the stand-in network's ad
        View row = list.getAdapter().getView(fromBottom ? n : 0, null, list);
        waitFor(() -> findText(row, "Stand-in ad") != null);
        assertNotNull(findText(row, "Stand-in ad"));
    }

    @Test
    public void theKeyDialogBehindThePostHeaderStaysShutWithoutTheToken() throws Exception {
        // A fixed ANDROID_ID makes deviceIdCode give the same code the dialog is expected to show.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f09c2e71b84d6");
        String code = SerialValidator.deviceIdCode(RuntimeEnvironment.getApplication());
        PostContentActivity activity = openPost();
        PostContentBoxNew box = activity.findViewById(R.id.content_box);
        TextView header = findText(box, "[公告] 歡迎來到站內");

        // the code mode: a long-press on the header shows the device's code
        box.setHeaderClickMode(1);
        assertTrue(header.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), code));
        dialog.dismiss();

        // a key mode opens the key dialog only for a device holding the token (SerialValidator's
        // token check); this one holds none, so the long-press shows the code again
        for (int mode = 2; mode <= 11; mode++) box.setHeaderClickMode(mode);
        assertTrue(header.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertNotNull(findText(latest.getWindow().getDecorView(), code));
        // No text equal to "Key" appears in the dialog that opened.
        assertEquals(null, findText(latest.getWindow().getDecorView(), "Key"));
        assertTrue(App.isAdAllowed());
    }
}
