/*
 * Robolectric tests that open SettingsActivity, change one of its pickers, check rows or buttons,
 * and then read the result back through App's AppSettings, ThemeManager, FirebaseAuth or Tutorial.
 * Each test builds a fresh activity with open(). Each UI action is followed by idle(), so the work
 * it posts on the main looper (picker callbacks, dialogs) has run before anything is asserted. The
 * theme tests call recreate() because a new accent or background is only checked after the screen
 * is rebuilt. Confirmation dialogs are answered by clicking the positive button of the latest
 * shown dialog.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import app.ansi.ThemeManager;
import app.connect.ConnectionKind;
import mong.moptt.view.SettingOptionPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings (job 33): the theme, accent colour, connection mode and layout options picked in
 * SettingsActivity are kept in AppSettings and applied; the debug tools do their work.
 * (Waiting in src/test/pending until SettingsActivity's App cycle compiles; not yet run.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SettingsJobsTest {

    /**
     * Runs every task queued on the paused main looper. Without it, listener callbacks posted by
     * setSelection or performClick would not yet have run when the assertions read the settings.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<SettingsActivity> open() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // inflated and their listeners attached before a test touches them.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return c;
    }

    @Test
    public void accentPickedIsStoredAndAppliedAfterReturning() {
        ActivityController<SettingsActivity> c = open();
        SettingOptionPickerView accent = c.get().findViewById(R.id.theme_picker);
        // Selecting index 1 on the accent spinner should store that same index, 1, as the accent
        // colour.
        accent.getPicker().setSelection(1);
        idle();
        assertEquals(1, App.getInstance().getPreferences().getAccentColor());

        // The screen rebuilds with the new theme: its primary colour is accent 1's, the brown its label names.
        c.recreate();
        idle();
        assertEquals("棕色", ThemeManager.getAccentOptions()[1].toString());
        // The accent is checked against both the brown colour resource and
        // ThemeManager.accentColors[1], so the stored index, the option labels and the colour
        // table must all agree.
        assertEquals(c.get().getColor(R.color.brown), ThemeManager.getInstance().accentColor);
        assertEquals(ThemeManager.accentColors[1], ThemeManager.getInstance().accentColor);
    }

    @Test
    public void backgroundPickedSetsTheNightMode() {
        ActivityController<SettingsActivity> c = open();
        SettingOptionPickerView background = c.get().findViewById(R.id.background_picker);
        assertEquals("背景顏色", ((TextView) background.findViewById(R.id.label)).getText().toString());
        // Chooses whichever background is not current, so the selection is a real change: a stored
        // 0 gives 1, and any other stored value gives 0.
        int other = App.getInstance().getPreferences().getBackgroundColor() == 0 ? 1 : 0;
        background.getPicker().setSelection(other);
        idle();
        assertEquals(other, App.getInstance().getPreferences().getBackgroundColor());
        c.recreate();
        idle();
        // Background index 0 is expected to give the dark theme; index 1 gives the light one.
        assertEquals(other == 0, ThemeManager.getInstance().darkTheme);
        // the tool rows and the terms read in the check rows' colour for the new background
        int rowColour = ((TextView) c.get().findViewById(R.id.option1)).getCurrentTextColor();
        assertEquals(rowColour, ((TextView) c.get().findViewById(R.id.blacklistButton).findViewById(R.id.button)).getCurrentTextColor());
        assertEquals(rowColour, ((TextView) c.get().findViewById(R.id.init_eula)).getCurrentTextColor());
    }

    @Test
    public void connectionModePickedIsKeptForTheNextConnection() {
        ActivityController<SettingsActivity> c = open();
        SettingOptionPickerView mode = c.get().findViewById(R.id.connection_mode_picker);
        mode.getPicker().setSelection(1); // SSH
        idle();
        // The stored mode is read back through the Kotlin extension getConnectionType on
        // AppSettings and compared with the SSH kind.
        assertEquals(ConnectionKind.getSsh(), SettingsExtKt.getConnectionType(App.getInstance().getPreferences()));
        // Only checks that some dialog is showing after the change; its text is not read.
        assertTrue("the user is told it applies on the next connection", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Each check row stores its option, which reads back through AppSettings. */
    @Test
    public void optionRowsStoreTheirSettings() {
        SettingsActivity activity = open().get();
        AppSettings settings = App.getInstance().getPreferences();
        // Each row reads its setting first and expects the inverse after one click, so the test
        // holds whatever the starting values are. Here option1 toggles auto login, option4
        // reverses the post order, and option5 turns image loading on or off.
        boolean autoLogin = settings.isAutoLogin();
        ((CheckedTextView) activity.findViewById(R.id.option1)).performClick();
        assertEquals(!autoLogin, settings.isAutoLogin());
        boolean reverse = settings.isReversePostsOrder();
        ((CheckedTextView) activity.findViewById(R.id.option4)).performClick();
        assertEquals(!reverse, settings.isReversePostsOrder());
        boolean images = settings.isAutoLoadImages();
        ((CheckedTextView) activity.findViewById(R.id.option5)).performClick();
        assertEquals(!images, settings.isAutoLoadImages());
    }

    /** Signed in to the chat room, the settings show the account, whose sign-out signs out and hides it. */
    @Test
    public void chatAccountSignsOut() {
        // The sign-in starts before the activity opens, because the account section's visibility
        // and user id are read right after it opens.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("mei@mail.test", "meipass");
        SettingsActivity activity = open().get();
        // The same view reference is checked again after sign-out, where it must be GONE rather
        // than removed.
        View account = activity.findViewById(R.id.accountSection);
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), ((TextView) activity.findViewById(R.id.userIdText)).getText().toString());
        activity.findViewById(R.id.signOutButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the confirmation so the sign-out and the hiding of the section have run
        // before the assertions.
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, account.getVisibility());
    }

    @Test
    public void resetTutorialsShowsThemAgain() {
        SettingsActivity activity = open().get();
        // The tutorial is marked seen after the activity opens, so a later shouldShow of true can
        // only come from the reset.
        Tutorial.getSharedInstance().markSeen(Tutorial.Key.EnableWebsocket);
        // Called directly with a null view; it shows a confirmation dialog, and the reset is
        // checked only after its positive button is clicked.
        activity.onResetTutorial(null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // shouldShow takes the key's name string, while markSeen takes the enum constant.
        assertTrue(Tutorial.getSharedInstance().shouldShow(Tutorial.Key.EnableWebsocket.name()));
    }
}
