package mong.moptt.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The verification guide (main menu item 7): account verify, its methods, then a method's link. */
@RunWith(RobolectricTestRunner.class)
public class VerificationGuideTest {
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    static AlertDialog top(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return (AlertDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
    }

    @Test
    public void manualReviewIsReachedAndOpensTheTermSite() {
        AppCompatActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        new AccountVerifyDialog().show(activity.getSupportFragmentManager(), null);
        top(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog methods = top(activity);
        assertEquals(3, methods.getListView().getAdapter().getCount());
        methods.getListView().performItemClick(null, 2, 2);
        top(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://term.ptt.cc", opened.getDataString());
    }
}
