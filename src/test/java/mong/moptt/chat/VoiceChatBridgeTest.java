package mong.moptt.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mong.moptt.MoChatActivity;
import mong.moptt.R;
import mong.moptt.ServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.chat.ChatSite;

/**
 * The voice bridge's rules as the chat page meets them: what it hears of the channel's state and
 * the microphone, and the errors it is answered with. The page's calls go through DSBridge's
 * "voice_chat" namespace; every script the app runs in the page is collected in order.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatBridgeTest {
    ChatSite site;
    WebView web;

    @Before
    public void openChat() throws Exception {
        site = new ChatSite(0);
        File list = File.createTempFile("servers", ".properties");
        site.appendToServerList(list);
        System.setProperty(ServerList.SETTING, list.getPath());
        ServerList.initialize(null);
        MoChatActivity chat = Robolectric.buildActivity(MoChatActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        web = chat.findViewById(R.id.webview);
    }

    @After
    public void closeSite() {
        AgoraVoiceClient client = AgoraVoiceClient.Companion.getInstance();
        if (client != null) client.destroy();
        site.close();
    }

    /** The page calls voice_chat.method(data); returns the scripts the app ran in the page since. */
    List<String> voice(String method, String data) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, "voice_chat." + method, "{\"data\":" + data + ",\"_dscbstub\":\"cb\"}");
        List<String> scripts = new ArrayList<>();
        String last = shadowOf(web).getLastEvaluatedJavascript();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = shadowOf(web).getLastEvaluatedJavascript();
            if (now != last) scripts.add(now);
            last = now;
        }
        return scripts;
    }

    static String reply(String json) {
        return "window.cb&&window.cb(" + org.json.JSONObject.quote(json) + ");delete window.cb;";
    }

    static boolean hasEvent(List<String> scripts, String event) {
        for (String s : scripts) if (s.contains("voice client event") && s.contains(event)) return true;
        return false;
    }

    @Test
    public void errorsAreReportedToThePage() throws Exception {
        assertEquals(List.of(reply("{\"exception\":\"SdkNotInited\"}")), voice("join", "{\"token\":\"t\",\"channelId\":\"c\"}"));
        voice("init", "{\"appId\":\"app\",\"uid\":\"u1\",\"channelId\":\"c\"}");
        assertEquals(List.of(reply("{\"exception\":\"InvalidArgs\"}")), voice("join", "{\"channelId\":\"c\"}"));
        // the engine's own refusal comes back as its error code
        assertEquals(List.of(reply("{\"error\":-2}")), voice("setLocalVolume", "{\"volume\":1000}"));
        // leaving a channel never joined is no error
        assertTrue(voice("leave", "{}").contains(reply("null")));
    }

    @Test
    public void channelStateAndMicrophoneChangesReachThePage() throws Exception {
        voice("init", "{\"appId\":\"app\",\"uid\":\"u1\",\"channelId\":\"c\"}");
        List<String> joined = voice("join", "{\"token\":\"t\",\"channelId\":\"c\"}");
        assertTrue(joined.toString(), hasEvent(joined, "{\\\"state\\\":3,\\\"reason\\\":1}"));
        assertEquals(reply("null"), joined.get(joined.size() - 1));

        // an audience member's unmuted stream goes out once the role is host, and stops when muted
        List<String> host = voice("setClientRole", "{\"role\":\"host\"}");
        assertTrue(host.toString(), host.contains(reply("null")) && hasEvent(host, "{\\\"on\\\":true}"));
        assertTrue(hasEvent(voice("stopSpeaking", "{}"), "{\\\"on\\\":false}"));
        assertTrue(!AgoraVoiceClient.Companion.getInstance().isAudioPublishing());

        List<String> left = voice("leave", "{}");
        assertTrue(left.toString(), hasEvent(left, "{\\\"state\\\":1,\\\"reason\\\":5}"));
        assertEquals(List.of(reply("{\"state\":1}")), voice("connectionState", "{}"));
    }
}
