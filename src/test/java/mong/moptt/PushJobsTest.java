/*
 * Feeds push payloads to PushMessageService the way the platform would and checks the
 * notifications it posts and the intents their taps open. It also checks token and topic
 * registration as stored by the REST server. Setup fakes a validated network and rebuilds
 * WorkManager with its own single-thread executors. It also seeds a cached token in shared
 * preferences before the service is created. Because that work runs on background threads, the
 * tests poll and idle the main looper until the expected state shows up or a limit is reached.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mong.moptt.chat.ChatClientBase;
import mong.moptt.chat.MoChatChannelStates;
import mong.moptt.chat.TalkActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.rest.RestServer;

/**
 * Push messages (job 29): each kind of payload handed to the app's PushMessageService as the
 * platform hands it, the notification shown and where its tap leads; a new token and the topics
 * chosen in the notification settings registered through PushRegistrationWorker on the REST
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class PushJobsTest {
    /**
     * The same token is seeded in preferences, passed to onNewToken, and used as the key for
     * rest.getDevice.
     */
    static final String TOKEN = "fcm-token-of-this-device-0123456789";

    private Context context;
    private PushMessageService service;

    /** What the platform does before the app runs: WorkManager's start-up step and the token it keeps. */
    @Before
    public void platform() throws Exception {
        context = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // the device is online (a validated network)
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // a new process has no WorkManager yet (its instance outlives each test's app in this JVM)
        for (String f : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Work runs on real background threads, which is why later checks poll rather than assert
        // immediately.
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(android.app.Application.getProcessName()).setMinimumLoggingLevel(android.util.Log.VERBOSE)
                .setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor())
                .setTaskExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build());
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        // Without a sender id, the second colon-separated part of the application id is used; for
        // "1:1234:android:abc" that is "1234".
        String sender = options.getGcmSenderId() != null ? options.getGcmSenderId() : options.getApplicationId().split(":")[1];
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        JSONObject token = new JSONObject().put("token", TOKEN).put("appVersion", version)
                .put("timestamp", System.currentTimeMillis());
        // commit() writes synchronously, so the token is in place before the service below is
        // created.
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + sender + "|*", token.toString()).commit();
        service = Robolectric.setupService(PushMessageService.class);
    }

    /**
     * Arguments are key, value pairs: message("eventName", "message") adds one entry. An odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    /**
     * Looks up the notification posted under this tag with id 0; null if none is showing.
     */
    private Notification shown(String tag) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(tag, 0);
    }

    private static Intent opens(Notification n) {
        // The intent saved in the content PendingIntent is the screen a tap would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void privateMessageIsShownAndOpensTheTalk() throws Exception {
        ChatClientBase.LoginSession session = new ChatClientBase.LoginSession();
        // The session user is mopttuser while the payload's recipient is MoPttUser. The assertions
        // expect the notification to be shown despite the difference in case.
        session.username = "mopttuser";
        App.getInstance().getPreferences().setMotalkSession(session);
        JSONObject msg = new JSONObject().put("id", "656f1c2e9b1e8a0012345678").put("from", "friend").put("to", "mopttuser")
                .put("msg", "hello there").put("time", 1700000000L);
        service.onMessageReceived(message("eventName", "message", "recipient", "MoPttUser", "msg", msg.toString()));
        // Private-message notifications are tagged with the sender's name.
        Notification n = shown("friend");
        assertNotNull("a notification for the sender", n);
        assertEquals("friend: hello there", shadowOf(n).getContentText().toString());
        Intent tap = opens(n);
        assertEquals(TalkActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("friend", tap.getStringExtra("target"));

        // with the message topic turned off nothing is shown
        SettingsExtKt.setTopicEnabled(App.getInstance().getPreferences(), NotificationTopic.Message, false);
        service.onMessageReceived(message("eventName", "message", "recipient", "mopttuser",
                "msg", msg.put("id", "656f1c2e9b1e8a0012345679").put("from", "other").toString()));
        assertEquals(null, shown("other"));
    }

    @Test
    public void chatNotificationOpensTheChatChannel() {
        RemoteMessage m = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("eventName", "mochat-message").addData("origin", "mochat").addData("channelId", "c42")
                .addData("title", "MoChat").addData("body", "a new line").build();
        // The payload also carries a notification block, as a real one would.
        service.onMessageReceived(withNotification(m, "MoChat", "a new line"));
        // Chat notifications are tagged "channel." plus the channel id, here "channel.c42".
        Notification n = shown("channel.c42");
        assertNotNull(n);
        assertEquals(MoChatActivity.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void boardActivityIsRecordedForTheBoardsChat() throws Exception {
        // the user has looked at the board's chat before
        MoChatChannelStates.Companion.resetBoard("Gossiping");
        // The pause gives the reset time to take effect before observing begins, so a stale state
        // is less likely to be collected.
        Thread.sleep(300);
        List<MoChatChannelStates> seen = new ArrayList<>();
        // Every state the board emits is collected; the returned job is cancelled before the
        // assertions.
        Object job = MoChatChannelStates.observeBoard("Gossiping", s -> { seen.add(s); return kotlin.Unit.INSTANCE; });
        // activeAt is one minute ahead, so it falls after any last-checked time the reset left.
        long at = System.currentTimeMillis() + 60000;
        service.onMessageReceived(message("eventName", "ptt-channel-new-activity", "origin", "mochat",
                "pttBoardName", "Gossiping", "activeAt", String.valueOf(at)));
        // Polls at most 100 times with a 50 ms wait, about five seconds. Each round idles the main
        // looper so posted callbacks run.
        for (int i = 0; i < 100 && seen.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MoChatChannelStates.cancelJob(job);
        assertFalse("the board's chat is marked active", seen.isEmpty());
        // Only the latest collected state must show activity after the last check.
        assertTrue(seen.get(seen.size() - 1).isActiveAfterLastChecked());
    }

    /** A payload with a notification block, as FCM builds it (gcm.n.* keys). */
    private static RemoteMessage withNotification(RemoteMessage m, String title, String body) {
        android.os.Bundle b = new android.os.Bundle();
        // The data entries are copied into a Bundle, and the gcm.n.title, gcm.n.body and gcm.n.e
        // keys are added beside them.
        for (java.util.Map.Entry<String, String> e : m.getData().entrySet()) b.putString(e.getKey(), e.getValue());
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        b.putString("gcm.n.e", "1");
        return new RemoteMessage(b);
    }

    @Test
    public void newTokenAndTopicsAreRegisteredOnTheServer() throws Exception {
        // Registration needs the servers running and a logged-in app, which the other tests in
        // this class do not set up.
        LaunchApp.startStandIns();
        MainActivity main = BbsJobsTest.launch();
        BbsJobsTest.loggedIn(main);
        RestServer rest = LaunchApp.rest;

        service.onNewToken(TOKEN);
        // With no tag named, any stored record for the token satisfies the wait.
        JsonObject device = waitForDevice(rest, null);
        assertEquals("android", device.get("platform").getAsString());
        assertTrue(tags(device).contains("message"));
        assertTrue(tags(device).contains("platform_android"));

        // Settings > notifications: the private-message topic off, registered when leaving
        main.startActivity(new Intent(main, SettingsActivity.class));
        SettingsActivity settings = BbsJobsTest.next(main, SettingsActivity.class);
        settings.findViewById(R.id.notificationSettingButton).performClick();
        org.robolectric.android.controller.ActivityController<NotificationSettingActivity> topics =
                Robolectric.buildActivity(NotificationSettingActivity.class,
                        BbsJobsTest.nextIntent(settings, NotificationSettingActivity.class)).setup();
        // Clicking the message topic switches it off in preferences, as the assertion below
        // confirms.
        topics.get().findViewById(R.id.topic_message).performClick();
        assertFalse(SettingsExtKt.isTopicEnabled(App.getInstance().getPreferences(), NotificationTopic.Message));
        // Pausing and stopping the settings screen triggers the topic registration.
        topics.pause().stop();
        // Waits until the server's record loses the "message" tag. The "announce" tag must still
        // be there.
        device = waitForDevice(rest, "message");
        assertTrue(tags(device).contains("announce"));
    }

    private static List<String> tags(JsonObject device) {
        List<String> tags = new ArrayList<>();
        // Reads the device's "tags" JSON array into strings so contains() can be used.
        for (com.google.gson.JsonElement e : device.getAsJsonArray("tags")) tags.add(e.getAsString());
        return tags;
    }

    /** The device as the server keeps it, once it is there (and without the tag, if one is named). */
    private static JsonObject waitForDevice(RestServer rest, String withoutTag) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper in between.
        for (int i = 0; i < 200; i++) {
            JsonObject d = rest.getDevice(TOKEN);
            if (d != null && (withoutTag == null || !tags(d).contains(withoutTag))) return d;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure shows the last record the server held, or null if none arrived.
        throw new AssertionError("device not registered as expected: " + rest.getDevice(TOKEN));
    }
}
