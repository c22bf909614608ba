package mong.moptt;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import bbs.StandInBbs;
import org.junit.Test;
import stubs.chat.ChatSite;
import stubs.rest.RestServer;
import stubs.talk.TalkServer;
import stubs.web.PttWebServer;
import stubs.ads.AdServer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * "Start" the app as its host would: start the stand-in servers, resolve the MAIN/LAUNCHER
 * activity from the manifest, run it through create/start/resume under Robolectric, print its
 * view tree with the texts and save a PNG of the window (target/launch.png) where Robolectric's
 * native graphics can draw.
 * Not matched by surefire's default includes (no *Test suffix), so `mvn test` skips it;
 * run it with `mvn -o test -Dtest=LaunchApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-port")
public class LaunchApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * The stand-in servers the app talks to (stubs/server), started on this machine before the
     * launch; the app's server list setting points the app at them.
     */
    /** The stand-in BBS and REST server of the last start (tests read what they stored). */
    public static StandInBbs bbs;
    public static RestServer rest;

    public static void startStandIns() throws Exception {
        // the app's own servers: REST and the talk server, named by the server list
        rest = new RestServer(0);
        System.setProperty("moptt.rest", rest.getUrl()); // the images in the BBS's posts (${moptt.rest} in bbs-data.json)
        TalkServer talk = new TalkServer(0);
        File list = File.createTempFile("servers", ".properties");
        rest.writeServerList(list);
        Files.writeString(list.toPath(), "talk=http://127.0.0.1:" + talk.getPort() + "\n", StandardOpenOption.APPEND);
        // the chat site: MoChat and random chat pages
        ChatSite chat = new ChatSite(0);
        chat.appendToServerList(list);
        System.setProperty(ServerList.SETTING, list.getPath());
        ServerList.initialize(null);
        // the BBS, on a copy of its data file (what is written there is kept for this run)
        Path data = Files.createTempFile("bbs-data", ".json");
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        bbs = StandInBbs.start(data);
        System.setProperty("moptt.bbs.telnet", "127.0.0.1:" + bbs.getPort());
        System.setProperty("moptt.bbs.websocket", "ws://127.0.0.1:" + bbs.getPort() + "/bbs");
        // the BBS's web site (guest mode, and the BBS's posts opened by their web address)
        PttWebServer web = PttWebServer.load(Paths.get("stubs/server/data/ptt-web.json")).withBbs(data).start(0);
        System.setProperty("moptt.web.site", web.getUrl());
        System.out.println("stand-ins: REST " + rest.getUrl() + ", talk " + talk.getPort() + ", chat " + chat.getUrl()
                + ", BBS " + bbs.getPort() + ", web " + web.getUrl());
        // the ad network's server
        AdServer ads = new AdServer(0).start();
        System.setProperty(AdServer.SETTING, ads.url());
        System.out.println("stand-in: ads " + ads.url());
    }

    @Test
    public void launch() throws Exception {
        startStandIns();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("no MAIN/LAUNCHER activity in the manifest", found.isEmpty());
        String name = found.get(0).activityInfo.name;
        System.out.println("launching " + name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, main).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = c.get().getWindow().getDecorView();
            dump(decor, "");
            savePng(decor, new File("target/launch.png"));
        }
    }

    private static void savePng(View root, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window saved to " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no PNG of the window: " + e);
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " #" + entryName(v);
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String entryName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }
}
