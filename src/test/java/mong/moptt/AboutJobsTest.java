package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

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

    /**
     * The request of the review flow that Play's review library logs (without the Play Store,
     * which Robolectric lacks, it goes no further than the request).
     */
    private static boolean reviewAsked() {
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview"));
    }

    @Test
    public void aRatingIsAskedAfterTheMinimumOfLaunches() throws Exception {
        LaunchApp.startStandIns();
        MainActivity main = BbsJobsTest.launch();
        // the remote config turns the prompt on after 3 launches for new posts, as its server would
        Map<String, Object> config = new HashMap<>(DefaultsXmlParser.getDefaultsFromXml(main, R.xml.remote_config_defaults));
        config.put("ask_for_app_rating", "true");
        config.put("ask_for_app_rating_min_app_launch", "3");
        config.put("allowed_app_rating_triggers", "afterComment, afterPost");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        MoChatTest.waitFor("the config", () -> FirebaseRemoteConfig.getInstance().getLong("ask_for_app_rating_min_app_launch") == 3);
        AdsInitKt.trackEvent(App.getApp(), RatingTrigger.AfterPost.getValue(), 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        assertFalse("asked below the minimum", reviewAsked());
        BbsJobsTest.launch();
        BbsJobsTest.launch();
        AdsInitKt.trackEvent(App.getApp(), RatingTrigger.AfterPost.getValue(), 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MoChatTest.waitFor("the review flow asked of Play", AboutJobsTest::reviewAsked);
    }
}
