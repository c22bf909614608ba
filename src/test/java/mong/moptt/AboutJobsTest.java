package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * About (job 35): from the main menu after the login, "關於Mo PTT" opens About, which shows the
 * version and mails support through an intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AboutJobsTest {

    @Test
    public void aboutShowsTheVersionAndMailsSupport() throws Exception {
        LaunchApp.startStandIns();
        MainActivity main = BbsJobsTest.launch();
        BbsJobsTest.loggedIn(main);
        BbsJobsTest.menu(main, "關於");
        AboutActivity activity = BbsJobsTest.next(main, AboutActivity.class);
        assertEquals("10.6.8", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        activity.findViewById(R.id.contact_mail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
