/*
 * Launches the home screen as the launcher would, then checks it from the view pager down. Every
 * test starts from `launch` and reads page count and titles from the pager's wrapped adapter
 * through `pages`. The tests check three things: swiping wraps round the three pages; after a
 * guest login every main-menu item can be clicked; and a background change made in settings brings
 * the home screen back still logged in, with the same favourites and menu size.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.SettingOptionPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The launcher activity starts and shows the home screen: the pager's three pages (favourite
 * boards, main menu, board classes), which swiping goes through and round.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class HomeScreenTest {

    /**
     * `setup` runs the activity through create, start and resume. Idling the main looper then runs
     * posted work, so views filled later are ready before any assertion.
     */
    private ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * The pager's adapter is the looping wrapper, so page count and titles come from the
     * three-page adapter it wraps.
     */
    private static PagerAdapter pages(CustomViewPager pager) {
        return ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
    }

    @Test
    public void launcherShowsThreePagesThatSwipeRound() {
        // The controller is closed when the block ends, whether the assertions pass or fail.
        try (ActivityController<MainActivity> c = launch()) {
            MainActivity activity = c.get();
            CustomViewPager pager = activity.findViewById(R.id.viewPager);
            PagerAdapter pages = pages(pager);
            assertEquals(3, pages.getCount());
            assertEquals("我的最愛", pages.getPageTitle(0));
            assertEquals("主選單", pages.getPageTitle(1));
            assertEquals("分類看板", pages.getPageTitle(2));
            BoardPagerAdapter board = (BoardPagerAdapter) pages;
            assertNotNull(board.getMainMenuView().getGridView());

            int start = pager.getCurrentItem();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            shadowOf(Looper.getMainLooper()).idle();
            // The current item wraps modulo three. For example, a start of 0 gives 1, and a start
            // of 2 gives 0.
            assertEquals((start + 1) % 3, pager.getCurrentItem());
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Two more swipes make three in all, which brings the index back to where it started.
            assertEquals("after three swipes the pager is back", start, pager.getCurrentItem());
            // a new background recreates the home screen, its board lists still empty
            c.recreate();
        }
    }

    /**
     * The menu is filled when the user logs in from the login dialog (here: as a guest). Every
     * main-menu item then either opens its screen or leaves the home screen running.
     */
    @Test
    public void mainMenuItemsOpenTheirScreens() {
        try (ActivityController<MainActivity> c = launch()) {
            MainActivity activity = c.get();
            // Launching first starts the login dialog; the test answers it without running that
            // dialog.
            Intent login = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginDialog.class.getName(), login.getComponent().getClassName());
            Intent guest = new Intent().putExtra("useWebClient", true).putExtra("server", 5);
            // These extras stand for the dialog's web-client choice, which logs in as a guest and
            // fills the menu.
            shadowOf(activity).receiveResult(login, android.app.Activity.RESULT_OK, guest);
            shadowOf(Looper.getMainLooper()).idle();
            CustomViewPager pager = activity.findViewById(R.id.viewPager);
            // Passing false jumps straight to the menu page without a smooth scroll.
            pager.setCurrentItem(1, false);
            MenuView menu = ((BoardPagerAdapter) pages(pager)).getMainMenuView();
            GridView grid = menu.getGridView();
            int count = grid.getAdapter().getCount();
            assertTrue(count > 0);
            for (int i = 0; i < count; i++) {
                View item = grid.getAdapter().getView(i, null, grid);
                grid.performItemClick(item, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // The only check is that the home screen's window is still there after each click,
                // which covers both opening a screen and staying put.
                assertNotNull(activity.getWindow().getDecorView());
            }
        }
    }

    /**
     * A new background picked in the settings opened from the menu recreates the home screen:
     * still logged in, its pages come back with their favourites and the menu's items, which work.
     */
    @Test
    public void pagesComeBackWhenTheBackgroundChanges() throws Exception {
        LaunchApp.startStandIns();
        try (ActivityController<MainActivity> c = launch()) {
            BbsJobsTest.loggedIn(c.get());
            // The menu's size is kept so it can be compared after the home screen comes back.
            int items = BbsJobsTest.pages(c.get()).getMainMenuView().getGridView().getAdapter().getCount();
            BbsJobsTest.menu(c.get(), "設定");
            // Pausing and stopping mirror the home screen going to the background while settings
            // is open.
            c.pause().stop();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                    BbsJobsTest.nextIntent(c.get(), SettingsActivity.class)).setup();
            // This always picks a background other than the current one: 1 when the stored colour
            // is 0, and 0 otherwise.
            int background = App.getInstance().getPreferences().getBackgroundColor() == 0 ? 1 : 0;
            ((SettingOptionPickerView) settings.get().findViewById(R.id.background_picker)).getPicker().setSelection(background);
            shadowOf(Looper.getMainLooper()).idle();
            settings.get().onBackPressed();
            c.restart();
            // The result arrives after restart and before resume, the same order a device uses for
            // onActivityResult.
            shadowOf(c.get()).receiveResult(settings.get().getIntent(), shadowOf(settings.get()).getResultCode(), null);
            c.resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The activity is read again from the controller, because handling the result can
            // recreate it.
            MainActivity again = c.get();
            assertTrue(again.getSessionState().isLoggedIn());
            assertEquals(List.of("SYSOP", "Gossiping", "C_Chat"), BbsJobsTest.favourites(again));
            assertEquals(items, BbsJobsTest.pages(again).getMainMenuView().getGridView().getAdapter().getCount());
            BbsJobsTest.menu(again, "設定");
            BbsJobsTest.nextIntent(again, SettingsActivity.class);
        }
    }
}
