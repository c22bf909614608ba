package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mong.moptt.ptt.Board;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The BBS jobs from the app's start: MainActivity, the login dialog, the board lists, against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class BbsJobsTest {

    @Before
    public void startStandIns() throws Exception {
        LaunchApp.startStandIns();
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

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Fills the login dialog MainActivity opened and hands its answer back, as the system does. */
    static void logIn(MainActivity main, String user, String password) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginDialog.class.getName(), started.getComponent().getClassName());
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
        shadowOf(main).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    static BoardPagerAdapter pages(MainActivity main) {
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        return (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
    }

    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Board) {
                names.add(((Board) adapter.getItem(i)).Name);
            }
        }
        return names;
    }

    static List<String> favourites(MainActivity main) {
        return names(pages(main).getFavoritesView().getListView().getInputAdapter());
    }

    @Test
    public void logsInAndListsTheFavourites() throws Exception {
        MainActivity main = launch();
        logIn(main, "mopttuser", "mopttpass");
        waitFor("the favourites", () -> !favourites(main).isEmpty());
        assertEquals(List.of("SYSOP", "Gossiping", "C_Chat"), favourites(main));
    }
}
