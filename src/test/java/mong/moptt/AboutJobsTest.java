package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import mong.moptt.view.BadgeButton;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.CustomViewPager;

/**
 * About (job 35): from the main menu (after the login, here as a guest) "關於Mo PTT" opens About,
 * which shows the version and mails support through an intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AboutJobsTest {

    @Test
    public void aboutShowsTheVersionAndMailsSupport() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = c.get();
        Intent login = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("useWebClient", true).putExtra("server", 5));
        shadowOf(Looper.getMainLooper()).idle();
        CustomViewPager pager = main.findViewById(R.id.viewPager);
        BoardPagerAdapter pages = (BoardPagerAdapter) ((CustomViewPager.LoopPagerAdapter) pager.getAdapter()).getInnerAdapter();
        GridView grid = pages.getMainMenuView().getGridView();
        ListAdapter items = grid.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            BadgeButton item = (BadgeButton) items.getView(i, null, grid);
            if ("關於Mo PTT".equals(item.getText())) grid.performItemClick(item, i, i);
        }
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10.6.8", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        activity.findViewById(R.id.contact_mail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
