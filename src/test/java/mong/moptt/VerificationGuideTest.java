package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The verification guide (job 20, main menu item 7): account verify, its methods, then a method's link. */
@RunWith(RobolectricTestRunner.class)
public class VerificationGuideTest {

    @Before
    public void startStandIns() throws Exception {
        LaunchApp.startStandIns();
    }

    /**
     * Idles, then returns the dialog of the last fragment in the support fragment list. This
     * assumes the newest fragment is last and is a DialogFragment holding an AlertDialog;
     * otherwise the casts throw.
     */
    static AlertDialog top(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return (AlertDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
    }

    @Test
    public void manualReviewIsReachedAndOpensTheTermSite() throws Exception {
        MainActivity activity = BbsJobsTest.launch();
        // User index 1 is flagged before the login so the server treats that account as unverified
        // and sends its notice.
        LaunchApp.bbs.getData().users.get(1).unregistered = true; // an account not verified yet
        BbsJobsTest.logIn(activity, 0, "second", "secondpass", false);
        BbsJobsTest.waitFor("the notice", () -> BbsJobsTest.latestDialogText().startsWith("您目前尚未通過註冊認證程序"));
        BbsJobsTest.answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse("the screens refuse what needs a verified account", activity.getSessionState().getAccountStatus().verified);
        BbsJobsTest.menu(activity, "帳號認證");
        top(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog methods = top(activity);
        assertEquals(3, methods.getListView().getAdapter().getCount());
        // Clicks position 2, the third of the three methods, with a null view and id 2.
        methods.getListView().performItemClick(null, 2, 2);
        top(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Earlier started intents are skipped until the first view intent is found.
        while (!Intent.ACTION_VIEW.equals(opened.getAction())) { // a permission request of the start skipped
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://term.ptt.cc", opened.getDataString());
    }
}
