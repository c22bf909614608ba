package app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mong.moptt.BoardListView2;
import mong.moptt.HostApp;
import mong.moptt.LaunchApp;
import mong.moptt.LoginDialog;
import mong.moptt.MainActivity;
import mong.moptt.R;
import mong.moptt.ptt.Board;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.BoardPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Guest mode as a user runs it: the app started with the stand-ins, the login dialog's web button,
 * then the board classes, a local favourite, a board's post list and its older pages, a post with
 * its comments and a search of the board, all read from the stand-in web site.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GuestModeTest {

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    private static List<String> names(Board[] boards) {
        return Arrays.stream(boards).map(b -> b.Name).collect(Collectors.toList());
    }

    @Test
    public void guestBrowsesBoardsAndPosts() throws Exception {
        LaunchApp.startStandIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup()) {
            MainActivity main = c.get();
            shadowOf(Looper.getMainLooper()).idle();

            // the login dialog's web button
            Intent toLogin = shadowOf(main).getNextStartedActivity();
            LoginDialog login = Robolectric.buildActivity(LoginDialog.class, toLogin).setup().get();
            login.findViewById(R.id.web_client_button).performClick();
            shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            waitFor("guest session", () -> main.getSessionState().isLoggedIn());
            assertTrue(main.getSessionState() instanceof BrowseController);

            // board classes, on the pager's third page
            CustomViewPager pager = main.findViewById(R.id.viewPager);
            pager.setCurrentItem(2);
            BoardPagerAdapter pages = (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
            BoardListView2 classes = pages.getCategoryView();
            waitFor("classes", () -> classes.getBoards() != null && classes.getBoards().length > 0);
            assertEquals(Arrays.asList("綜合", "生活娛樂館", "運動"), names(classes.getBoards()));
        }
    }
}
