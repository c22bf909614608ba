/*
 * Drives account sign-up from the login dialog's sign-up button through the new-account form. The
 * form's own checks are tested first, then a full form is sent, and the test confirms the account
 * was added to the local BBS's user data. The captcha step is passed without a browser: the test
 * reads the URL the dialog's web view loaded, fetches that page from the registration captcha
 * server, and hands its HTML to the app's JavaScript interface. Two shorter tests cover a failed
 * code submission while the BBS is overloaded, and a closed sign-up hint surviving an activity
 * recreate.
 */
package mong.moptt;

import static mong.moptt.AccountJobsTest.started;
import static mong.moptt.BbsJobsTest.answerLatestDialog;
import static mong.moptt.BbsJobsTest.launch;
import static mong.moptt.BbsJobsTest.loggedIn;
import static mong.moptt.BbsJobsTest.waitFor;
import static mong.moptt.ProfilePhotoTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import bbs.StandInBbs;

/**
 * Registration (job 18) from the login dialog's sign-up: the form's checks, then the new account
 * made over the stand-in BBS's new-account screens with the code of the captcha page it names.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {

    /**
     * Runs before each test so the app has its local servers to reach; the BBS data the tests
     * later inspect is read through LaunchApp.bbs.
     */
    @Before
    public void startStandIns() throws Exception {
        LaunchApp.startStandIns();
    }

    /**
     * Sets the text directly, without key events; the cast throws ClassCastException if the id
     * names a view that is not an EditText.
     */
    static void type(NewAccountActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Depth-first search that checks v itself before its children and returns the first WebView
     * found, or null; the loop condition is false at once for a view that is not a ViewGroup.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    public void signUpMakesTheAccountOnTheBbs() throws Exception {
        // Each later screen is built from the intent its parent actually started, so it gets the
        // extras the app put in rather than ones the test made up.
        MainActivity main = launch();
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class, started(main, LoginDialog.class)).setup().get();
        login.findViewById(R.id.signup).performClick();
        NewAccountActivity form = Robolectric.buildActivity(NewAccountActivity.class, started(login, NewAccountActivity.class)).setup().get();
        // The terms dialog is up as soon as the form is set up, and it must be accepted before the
        // form's fields are used.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE); // 使用者條款: 同意

        // the form's checks: a short id is refused before anything is sent
        type(form, R.id.acc, "abc");
        // With a 3-character id and no gender chosen, the submit must stop at validation: both
        // error labels and the summary dialog are checked, and nothing reaches the BBS.
        form.findViewById(R.id.ok).performClick();
        assertEquals("帳號長度必須至少4個字元", ((TextView) form.findViewById(R.id.acc_validation)).getText().toString());
        assertEquals("請選擇性別", ((TextView) form.findViewById(R.id.gender_validation)).getText().toString());
        // Null here shows the form opened in sign-up mode rather than code-entry mode.
        assertNull("the code entry's button in the sign-up form", form.findViewById(R.id.new_email_btn));
        assertEquals("有欄位填寫錯誤，請檢查後再送出唷", message());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

        // Every field is now valid: the id has 7 characters, both password fields match, and the
        // male choice is clicked before submitting.
        type(form, R.id.acc, "newuser");
        type(form, R.id.pwd, "newpass1");
        type(form, R.id.pwd2_edit, "newpass1");
        type(form, R.id.nick_name, "新來的");
        type(form, R.id.real_name, "王小明明");
        type(form, R.id.address, "台北市中正區重慶南路一段");
        form.findViewById(R.id.male).performClick();
        form.findViewById(R.id.ok).performClick();
        // The dialog that introduces the captcha step must be accepted; only then is the captcha
        // dialog with its web view shown.
        waitFor("the captcha step", () -> message().startsWith("請在接下來的畫面中"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

        // the captcha page the BBS named, opened in the dialog's web view (www.ptt.cc is the stand-in here)
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The loaded URL names the public host, so its prefix is swapped for
        // bbs.Registration.captchaServer() and the same path is fetched from the local captcha
        // server.
        String url = shadowOf(web).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url.replace("https://www.ptt.cc", bbs.Registration.captchaServer())).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // processHTML is called the way the page's script would call it, with the fetched HTML
        // wrapped in a head element; setAccessible allows the reflective call even if the
        // interface class is not public.
        Object page = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method processHtml = page.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(page, "<head>" + html + "</head>");

        // The newest entry in the users list is taken as the account just made, so this assumes
        // registration appends to the end of that list.
        waitFor("the account made", () -> message().startsWith("註冊成功"));
        StandInBbs.User made = LaunchApp.bbs.getData().users.get(LaunchApp.bbs.getData().users.size() - 1);
        assertEquals("newuser", made.id);
        assertEquals("newpass1", made.password);
        assertEquals("新來的", made.nickname);
        assertEquals("台北市中正區重慶南路一段", made.address);
        // Accepting the success dialog must also finish the form.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    // the code entry (輸入認證碼): a submission that fails (the BBS overloaded) is no success
    @Test
    public void aFailedCodeSubmissionIsNoSuccess() throws Exception {
        // The login comes first so code entry has a session; the overloaded flag is set before
        // submitting so the BBS refuses the code.
        MainActivity main = launch();
        loggedIn(main);
        LaunchApp.bbs.getData().overloaded = true;
        // The enterCode extra opens the form in code-entry mode, where the R.id.key field takes
        // the code.
        NewAccountActivity form = Robolectric.buildActivity(NewAccountActivity.class,
                new Intent(main, NewAccountActivity.class).putExtra("enterCode", true)).setup().get();
        type(form, R.id.key, "1234567890123");
        form.findViewById(R.id.ok).performClick();
        waitFor("the failure", () -> message().startsWith("好像有什麼東西出錯了"));
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE); // 取消: no report
        // After cancelling, neither a success message nor a finished form may follow a failed
        // submission.
        assertFalse(message(), message().startsWith("註冊成功"));
        assertFalse(form.isFinishing());
    }

    // sign-up closed by the remote config: the hint keeps its reason when the login screen rotates
    @Test
    public void theClosedSignUpHintOutlivesARotation() throws Exception {
        MainActivity main = launch();
        // The app's XML defaults are copied into a mutable map with one key overridden, and the
        // map is set as defaults so the value can be read without a fetch; waitFor is needed
        // because setDefaultsAsync completes later.
        Map<String, Object> config = new HashMap<>(DefaultsXmlParser.getDefaultsFromXml(main, R.xml.remote_config_defaults));
        config.put("signup_ptt1_disable", "AppReason");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        waitFor("the config", () -> FirebaseRemoteConfig.getInstance().getString("signup_ptt1_disable").equals("AppReason"));
        // The controller is kept so recreate() can rebuild the activity the way a rotation does;
        // the hint must appear again afterwards.
        ActivityController<LoginDialog> login = Robolectric.buildActivity(LoginDialog.class, started(main, LoginDialog.class)).setup();
        login.get().findViewById(R.id.signup).performClick();
        waitFor("the hint", () -> message().startsWith("App 帳號註冊功能維修中"));
        login.recreate();
        waitFor("the hint after the rotation", () -> message().startsWith("App 帳號註冊功能維修中"));
    }
}
