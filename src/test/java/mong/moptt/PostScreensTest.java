package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bbs.StandInBbs;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.Post;
import mong.moptt.view.BoardListView;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.PostListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The post jobs from the app's start: MainActivity, the login dialog, a favourite board, its post
 * list and the screens it starts, against the stand-in BBS on a copy of its data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PostScreensTest {

    StandInBbs bbs;
    MainActivity main;

    @Before
    public void startStandIns() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LaunchApp.startStandIns();
        Path data = Files.createTempFile("bbs-posts", ".json");
        Files.copy(Paths.get("stubs/server/bbs/bbs-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        bbs = StandInBbs.start(data);
        System.setProperty("moptt.bbs.telnet", "127.0.0.1:" + bbs.getPort());
        System.setProperty("moptt.bbs.websocket", "ws://127.0.0.1:" + bbs.getPort() + "/bbs");
    }

    @After
    public void stop() throws Exception {
        bbs.close();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity and logs in through the dialog it opens. */
    void logIn() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginDialog.class.getName(), started.getComponent().getClassName());
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.username)).setText("mopttuser");
        ((EditText) dialog.findViewById(R.id.password)).setText("mopttpass");
        dialog.findViewById(R.id.login_button).performClick();
        shadowOf(main).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        waitFor("the favourites", () -> favourites().getItem(0) instanceof Board);
    }

    BoardListView favouritesView() {
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        BoardPagerAdapter pages = (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
        return pages.getFavoritesView().getListView();
    }

    android.widget.ListAdapter favourites() {
        android.widget.ListAdapter a = favouritesView().getInputAdapter();
        return a == null ? new android.widget.ArrayAdapter<>(main, 0) : a;
    }

    /** Starts the activity the given one asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent started = shadowOf(from).getNextStartedActivity();
        while (started != null && (started.getComponent() == null || !cls.getName().equals(started.getComponent().getClassName()))) {
            System.out.println("started: " + started);
            started = shadowOf(from).getNextStartedActivity();
        }
        assertTrue(cls.getSimpleName() + " started", started != null);
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Opens a favourite board by a tap, as a user does after login. */
    PostListActivity openBoard(String name) throws Exception {
        logIn();
        BoardListView list = favouritesView();
        for (int i = 0; i < favourites().getCount(); i++) {
            Object item = favourites().getItem(i);
            if (item instanceof Board && ((Board) item).Name.equals(name)) {
                System.out.println("click " + item + " type " + ((Board) item).Type + " listener " + list.getOnItemClickListener());
                list.getOnItemClickListener().onItemClick(list, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                System.out.println("dialog " + (d == null ? null : texts(d.getWindow().getDecorView())) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        }
        PostListActivity posts = follow(main, PostListActivity.class);
        System.out.println("POSTLIST task " + posts.getTaskId() + " main " + main.getTaskId());
        try { waitFor("the posts of " + name, () -> titles(posts).size() > 0); } finally { System.out.println("SCREEN " + texts(posts.getWindow().getDecorView()));
            System.out.println("SCREENTEXT " + posts.getSessionState().getScreenText());
            System.out.println("PAGE " + new com.google.gson.Gson().toJson(posts.getSessionState().getCurrentPage()) + " " + posts.getSessionState().getCurrentPage());
            for (String f : new String[]{"loadingPosts", "refreshing", "loadBlocked", "leaving", "paused", "emptyShown"}) { try { java.lang.reflect.Field fl = null; for (Class<?> c = posts.getClass(); fl == null && c != null; c = c.getSuperclass()) { try { fl = c.getDeclaredField(f); } catch (NoSuchFieldException e) {} } fl.setAccessible(true); System.out.println("FIELD " + f + "=" + fl.get(posts)); } catch (Exception e) { System.out.println("FIELD " + f + " " + e); } }
            Thread.getAllStackTraces().forEach((t, st) -> { StringBuilder b = new StringBuilder("THREAD " + t.getName() + "\n"); boolean app = false; for (StackTraceElement e : st) { b.append("  ").append(e).append("\n"); app |= e.getClassName().startsWith("mong.") || e.getClassName().startsWith("app."); } if (app) System.out.println(b); }); }
        return posts;
    }

    /** The posts listed, top to bottom (the adapter's progress row left out). */
    static List<Post> posts(PostListActivity activity) {
        PostListView view = activity.findViewById(R.id.content);
        List<Post> posts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            try {
                Object item = view.getAdapter().getItem(i);
                if (item instanceof Post) {
                    posts.add((Post) item);
                }
            } catch (IndexOutOfBoundsException progressRow) {
            }
        }
        return posts;
    }

    static List<String> titles(PostListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Post p : posts(activity)) {
            titles.add(p.Title);
        }
        return titles;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    @Test
    public void opensAFavouriteBoardAndListsItsPosts() throws Exception {
        PostListActivity posts = openBoard("Gossiping");
        assertEquals(List.of("今天天氣如何", "今天天氣如何"), titles(posts));
    }
}
