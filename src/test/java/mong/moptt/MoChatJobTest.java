package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import io.agora.rtc2.Constants;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import mong.moptt.chat.AgoraVoiceClient;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 27 and 28 from the app's start, against the chat site stand-in. Robolectric's WebView runs
 * no script, so the test makes the calls the site's pages make to the app's bridges
 * (androidJsBridge for the chat, the DSBridge namespace voice_chat for voice), and reads the page
 * the WebView was sent to from the site.
 */
@RunWith(RobolectricTestRunner.class)
public class MoChatJobTest {
    MainActivity main;

    @Before
    public void launchAsGuest() throws Exception {
        LaunchApp.startStandIns();
        // the platform's start-up step (the app's push registration runs where Play services are)
        if (!androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("useWebClient", true).putExtra("server", 5));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Clicks the main-menu item with this text; returns the screen it starts. */
    Intent clickMenu(String text) {
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        GridView menu = ((BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter())
                .getMainMenuView().getGridView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (hasText(menu.getAdapter().getView(i, null, menu), text)) menu.performItemClick(null, i, i);
        }
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Presses the positive button of the dialog on top (the introduction, the age gate). */
    static void accept() {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits (the page loads after the messaging token's answer, off the main thread) for an address. */
    static String loaded(WebView view, String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) return url;
            Thread.sleep(20);
        }
        throw new AssertionError("not loaded: " + prefix + " (last " + shadowOf(view).getLastLoadedUrl() + ")");
    }

    /** What the WebView shows: the page at its last loaded address, read from the site. */
    static String page(WebView view) throws Exception {
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A call the page makes to a bridge object the app gave it. */
    static void pageCalls(WebView view, String bridge, String method, String... args) throws Exception {
        Object target = shadowOf(view).getJavascriptInterface(bridge);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, (Object[]) args);
        idle();
    }

    /** voice_chat.method(data) through DSBridge; the reply goes to the page's callback "cb". */
    static String voice(WebView view, String method, String data) throws Exception {
        pageCalls(view, "_dsbridge", "call", "voice_chat." + method, "{\"data\":" + data + ",\"_dscbstub\":\"cb\"}");
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** Waits for the screen (by class name) that this one starts for a result. */
    static Intent startedFor(Activity from, String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // time passes, as on a device: FirebaseUI's least spinner time, and after a stall the
            // minutes of Play services' timers (a Smart Lock request whose unbindable service left
            // its client waiting has been seen to hold back the picker)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i < 250 ? 20 : 2000));
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
            if (next != null && String.valueOf(next.intent.getComponent()).endsWith(name + "}")) return next.intent;
            if (next == null) Thread.sleep(20);
        }
        throw new AssertionError("not started: " + name);
    }

    /** Waits for a screen to finish, then hands its result to the screen that started it. */
    static void returned(Activity done, Activity to, Intent started) throws InterruptedException {
        for (int i = 0; i < 500 && !done.isFinishing(); i++) {
            // FirebaseUI's least spinner time, then, as startedFor lets pass, Play services' timers
            // (Smart Lock's save can wait on them)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i < 250 ? 20 : 2000));
            Thread.sleep(20);
        }
        assertTrue(done + " finished", done.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    org.robolectric.android.controller.ActivityController<MoChatActivity> page;
    MoChatActivity chat;
    WebView web;
    Intent signIn, toPicker;
    Activity kickoff;

    /**
     * Opens the chat room, where a channel page asks to sign in; returns FirebaseUI's provider
     * picker that the sign-in screen starts.
     */
    Activity picker() throws Exception {
        page = Robolectric.buildActivity(MoChatActivity.class, clickMenu("聊天室")).setup();
        chat = page.get();
        accept(); // the age gate
        web = chat.findViewById(R.id.webview);
        loaded(web, ServerList.getInstance().getMoChatServer() + "/channels?appOrigin=moptt&anonymous=");
        pageCalls(web, "androidJsBridge", "postMessage", "{\"method\":\"signInRequest\",\"callback\":\"/chat/tag:ptt:Test\"}");
        signIn = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Smart Lock's service can't be bound here (no Play services process), so its requests
        // fail and FirebaseUI's screens go on.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.auth.api.credentials.service.START");
        page.pause();
        kickoff = Robolectric.buildActivity(com.firebase.ui.auth.KickoffActivity.class, signIn).setup().get();
        toPicker = startedFor(kickoff, "AuthMethodPickerActivity");
        return Robolectric.buildActivity(com.firebase.ui.auth.ui.idp.AuthMethodPickerActivity.class, toPicker).setup().get();
    }

    /** Taps the picker's button for a provider (Google, Facebook when on, Apple). */
    static void choose(Activity picker, int provider) {
        ((ViewGroup) picker.findViewById(com.firebase.ui.auth.R.id.btn_holder)).getChildAt(provider).performClick();
    }

    /** Google's sign-in answers with the account Play services gives, its ID token carrying these claims. */
    static void googleAnswers(Activity picker, String claims) throws Exception {
        Intent toGoogle = startedFor(picker, "SignInHubActivity");
        String idToken = "h." + android.util.Base64.encodeToString(claims.getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP) + ".s";
        shadowOf(picker).receiveResult(toGoogle, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(
                "{\"id\":\"1077\",\"tokenId\":\"" + idToken + "\",\"email\":\"mei@gmail.test\",\"displayName\":\"Mei\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}")));
    }

    /** The picker ends the sign-in with an error: nobody is signed in, and FirebaseUI's error comes back. */
    FirebaseUiException failedSignIn(Activity picker) throws Exception {
        returned(picker, kickoff, toPicker);
        returned(kickoff, chat, signIn);
        page.resume();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(kickoff).getResultCode());
        return IdpResponse.fromResultIntent(shadowOf(kickoff).getResultIntent()).getError();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
    public void chatRoomAgeGateSignInChannelAndVoice() throws Exception {
        // Remote Config turns the Facebook login on
        Map<String, Object> config = new HashMap<>(DefaultsXmlParser.getDefaultsFromXml(main, R.xml.remote_config_defaults));
        config.put(FeatureFlag.EnableFbLogin.getKey(), "true");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        MoChatTest.waitFor("the config", () -> FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.EnableFbLogin.getKey()));
        // a channel page asks to sign in; FirebaseUI's provider picker lists Google, Facebook, Apple
        Activity picker = picker();
        assertTrue(page(web).contains("<title>聊天室</title>"));
        assertNotNull(signIn.resolveActivity(chat.getPackageManager()));
        ViewGroup buttons = picker.findViewById(com.firebase.ui.auth.R.id.btn_holder);
        assertEquals(3, buttons.getChildCount());
        assertEquals(picker.getString(com.firebase.ui.auth.R.string.fui_sign_in_with_facebook), ((TextView) buttons.getChildAt(1)).getText().toString());
        // Facebook: the SDK's login opens Facebook's page in a custom tab; the user comes back to the picker
        choose(picker, 1);
        Intent toFacebook = startedFor(picker, "FacebookActivity");
        org.robolectric.android.controller.ActivityController<com.facebook.FacebookActivity> login = Robolectric.buildActivity(com.facebook.FacebookActivity.class, toFacebook);
        shadowOf(login.get()).setCallingActivity(picker.getComponentName());
        login.setup();
        Activity tab = Robolectric.buildActivity(com.facebook.CustomTabMainActivity.class, startedFor(login.get(), "CustomTabMainActivity")).setup().get();
        Intent browser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("m.facebook.com", browser.getData().getHost());
        shadowOf(picker).receiveResult(toFacebook, Activity.RESULT_CANCELED, null);
        idle();
        // Google: signs the user in; then Smart Lock's save
        String site = ServerList.getInstance().getMoChatServer();
        choose(picker, 0);
        googleAnswers(picker, "{\"sub\":\"1077\",\"email\":\"mei@gmail.test\",\"name\":\"Mei\"}");
        Intent toSave = startedFor(picker, "CredentialSaveActivity");
        Activity save = Robolectric.buildActivity(com.firebase.ui.auth.ui.credentials.CredentialSaveActivity.class, toSave).setup().get();
        returned(save, picker, toSave);
        returned(picker, kickoff, toPicker);
        returned(kickoff, chat, signIn);
        page.resume();
        assertEquals("Mei", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String url = loaded(web, site + "/chat/tag:ptt:Test?appOrigin=moptt&token=");
        assertTrue(url, url.contains("&uid=" + uid));
        assertTrue(page(web).contains("<h1 id=\"channel\">tag:ptt:Test</h1>"));
        pageCalls(web, "androidJsBridge", "postMessage", "{\"method\":\"onChannelEntered\",\"channel\":{\"id\":\"tag:ptt:Test\",\"name\":\"Test\",\"tags\":[\"ptt:Test\"]}}");

        // voice: join as host, unmute, mute, leave
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        voice(web, "init", "{\"appId\":\"app\",\"uid\":\"" + uid + "\",\"channelId\":\"tag:ptt:Test\"}");
        voice(web, "join", "{\"token\":\"voice-token\",\"channelId\":\"tag:ptt:Test\"}");
        AgoraVoiceClient client = AgoraVoiceClient.Companion.getInstance();
        assertEquals(Constants.CONNECTION_STATE_CONNECTED, client.getEngine().getConnectionState());
        voice(web, "setClientRole", "{\"role\":\"host\"}");
        voice(web, "startSpeaking", "{}");
        assertTrue(client.isAudioPublishing());
        voice(web, "stopSpeaking", "{}");
        assertTrue(!client.isAudioPublishing());
        voice(web, "leave", "{}");
        assertEquals(Constants.CONNECTION_STATE_DISCONNECTED, client.getEngine().getConnectionState());
    }

    @Test
    public void randomChatOpensItsEntryPage() throws Exception {
        RandomChatActivity random = Robolectric.buildActivity(RandomChatActivity.class, clickMenu("敲敲看")).setup().get();
        accept(); // introduction (first visit)
        accept(); // age gate
        WebView web = random.findViewById(R.id.webView);
        assertEquals(ServerList.getInstance().getRandomChatServer() + "/appEntry", loaded(web, "http"));
        assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-MoPtt-App-Platform"));
        assertTrue(page(web).contains("等待配對中"));
        // the page's "離開" button
        pageCalls(web, "appInterfaceKt", "exit");
        assertTrue(random.isFinishing());
    }
}
