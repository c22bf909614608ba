/*
 * Drives the account screen and the contact e-mail verification from MainActivity's launch,
 * against the BBS server that LaunchApp.startStandIns starts before each test, and reuses
 * BbsJobsTest's helpers for logging in, menus, dialogs and waiting. myAccount reaches
 * UserInfoActivity through the main menu; started finds the screen an activity asked for among its
 * started intents, and shows searches a view tree for visible text. The tests then read the BBS's
 * first user record (email, pendingEmail, emailCode, verifyEmailOnLogin) to check what the app
 * sent.
 */
package mong.moptt;

import static mong.moptt.BbsJobsTest.answerLatestDialog;
import static mong.moptt.BbsJobsTest.favourites;
import static mong.moptt.BbsJobsTest.latestDialogText;
import static mong.moptt.BbsJobsTest.launch;
import static mong.moptt.BbsJobsTest.logIn;
import static mong.moptt.BbsJobsTest.loggedIn;
import static mong.moptt.BbsJobsTest.menu;
import static mong.moptt.BbsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bbs.StandInBbs;
import binding.ProfileBindingBase;

/** My account (job 17) and the contact e-mail verification (job 19), from the app's start against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void startStandIns() throws Exception {
        LaunchApp.startStandIns();
    }

    /**
     * Launches, waits for the logged-in favourites and clicks the menu item, then builds
     * UserInfoActivity from the intent MainActivity started, since Robolectric does not start that
     * screen by itself.
     */
    static UserInfoActivity myAccount() throws Exception {
        MainActivity main = launch();
        loggedIn(main);
        menu(main, "我的帳號");
        return Robolectric.buildActivity(UserInfoActivity.class, started(main, UserInfoActivity.class)).setup().get();
    }

    /** The screen of the class the activity starts (null: the picture picker), once it has started it (other screens skipped). */
    static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        // A one-slot array is used because the lambda below can only write through an effectively
        // final holder.
        Intent[] found = new Intent[1];
        waitFor(cls == null ? "the picker" : cls.getSimpleName(), () -> {
            // Each poll drains started intents until one matches; intents that do not match are
            // consumed and lost, while intents after the match stay queued.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                // With no class, any ACTION_GET_CONTENT request matches; otherwise the intent's
                // component must name the class exactly.
                boolean match = cls == null ? Intent.ACTION_GET_CONTENT.equals(i.getAction())
                        : i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
                found[0] = match ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean shows(View v, String text) {
        // contentEquals compares against the CharSequence itself, so styled text matches too, and
        // isShown also requires every ancestor to be visible.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        // The search goes depth-first over the children; for a plain View, the loop's instanceof
        // test ends it at once.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    // Job 17: main menu 我的帳號 shows the profile the BBS gives
    @Test
    public void myAccountShowsTheProfileReadOverTheBbs() throws Exception {
        UserInfoActivity info = myAccount();

        assertEquals("mopttuser", ((TextView) info.findViewById(R.id.ui_id_user_info_header_id_label)).getText().toString());
        assertEquals("測試者", ((TextView) info.findViewById(R.id.ui_id_user_info_header_nick_label)).getText().toString());
        ListView rows = info.findViewById(R.id.ui_id_user_info_list_view);
        // Position 1 is the e-mail row; getView builds a fresh row from the adapter rather than
        // reading one already on screen.
        View email = rows.getAdapter().getView(1, null, rows);
        assertEquals("mopttuser@mail.test", ((TextView) email.findViewById(R.id.ui_id_table_cell_display_item_value_label)).getText().toString());
    }

    // Job 19: the contact e-mail's edit button; the code mailed by the BBS; a wrong code refused, the right one taken
    @Test
    public void contactEmailChangesWithTheMailedCode() throws Exception {
        UserInfoActivity info = myAccount();
        ListView rows = info.findViewById(R.id.ui_id_user_info_list_view);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.ui_id_table_cell_display_item_edit_button).performClick();
        Intent started = started(info, EmailVerificationActivity.class);
        EmailVerificationActivity verify = Robolectric.buildActivity(EmailVerificationActivity.class, started).setup().get();
        ProfileBindingBase form = verify.getViewBinding();
        // The first user is the logged-in account, and its fields show what the server stored.
        StandInBbs.User user = LaunchApp.bbs.getData().users.get(0);

        // the form's check: an address without @ is refused before anything is sent
        form.hintEdit.setText("newmail.test");
        form.primaryButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(verify.getWindow().getDecorView(), "Email格式錯誤"));
        assertEquals(null, user.pendingEmail);
        // one the BBS refuses: its message is shown, and a corrected address can be sent
        form.hintEdit.setText("new@mailtest");
        form.primaryButton.performClick();
        // This address passes the app's check but not the server's, and the server's message
        // arrives in a dialog.
        waitFor("the BBS's refusal", () -> latestDialogText().contains("信箱格式錯誤"));
        // The send button is usable again, so the corrected address below can go out.
        assertTrue(form.primaryButton.isEnabled());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

        form.hintEdit.setText("new@mail.test");
        form.primaryButton.performClick();
        waitFor("the code sent", () -> latestDialogText().startsWith("認證碼已寄送至"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        String code = user.emailCode;

        form.inputEdit.setText("0000000000000");
        form.secondaryButton.performClick();
        waitFor("the wrong code refused", () -> latestDialogText().equals("認證碼錯誤"));
        // The refused code leaves the stored address as it was.
        assertEquals("mopttuser@mail.test", user.email);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

        form.inputEdit.setText(code);
        form.secondaryButton.performClick();
        waitFor("the e-mail verified", () -> latestDialogText().startsWith("Email 認證完成"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("new@mail.test", user.email);
        // Success sets RESULT_OK and finishes the screen once its dialog is answered.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertTrue(verify.isFinishing());
    }

    // Job 19 at login: the BBS asks to verify the contact e-mail; the login goes on once it is verified
    @Test
    public void loginAskingForTheEmailGoesOnOnceItIsVerified() throws Exception {
        StandInBbs.User user = LaunchApp.bbs.getData().users.get(0);
        // Set before launch so that the server asks for verification during this login.
        user.verifyEmailOnLogin = true;
        MainActivity main = launch();
        logIn(main, 0, "mopttuser", "mopttpass", false);
        waitFor("the e-mail notice", () -> latestDialogText().startsWith("因官方要求"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent started = started(main, EmailVerificationActivity.class);
        EmailVerificationActivity verify = Robolectric.buildActivity(EmailVerificationActivity.class, started).setup().get();
        ProfileBindingBase form = verify.getViewBinding();
        // The form opens filled with the account's current address.
        assertEquals("mopttuser@mail.test", form.hintEdit.getText().toString());

        form.hintEdit.setText("login@mail.test");
        form.primaryButton.performClick();
        waitFor("the code sent", () -> latestDialogText().startsWith("認證碼已寄送至"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        form.inputEdit.setText(user.emailCode);
        form.secondaryButton.performClick();
        waitFor("the e-mail verified", () -> latestDialogText().startsWith("Email 認證完成"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric does not pass results between separately built activities, so the
        // verification screen's result goes to MainActivity by hand.
        shadowOf(main).receiveResult(started, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());

        waitFor("the favourites", () -> !favourites(main).isEmpty());
        assertEquals("login@mail.test", user.email);
        // Verification clears the server's flag.
        assertEquals(false, user.verifyEmailOnLogin);
    }
}
