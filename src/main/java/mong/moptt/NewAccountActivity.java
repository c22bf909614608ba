/*
 * Runs a sign-up screen in one of three layouts picked from intent extras: new account, an
 * advanced registration form, or entering a verification code or new email. Per-field validators
 * set boolean flags and show or hide error labels, and isFormValid combines the flags for the
 * current layout. onOk reruns the validators and sends the form. A new account goes through
 * submitRegistrationForm, then a captcha page in a WebView read by CaptchaBridge, then
 * verifyEmailCode, then signUp, all on one EmailVerifyPage session. The other layouts each open a
 * fresh session, log in with the current client's credentials, submit, and disconnect once the
 * result is handled.
 */
package mong.moptt;

import app.ansi.WatchTimeoutException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ansi.ArgHolder;
import app.ansi.AsyncWorker;
import app.ansi.Big5Converter;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.Result;
import app.ansi.ThemeManager;

import app.config.NamedItem;

import app.connect.ConnectionConfig;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mong.moptt.extensions.RegistrationGuardKt;
import mong.moptt.extensions.RemoteConfigListeners;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClient2;
import mong.moptt.view.ThemedAlertDialogBuilder;

/**
 * Validity flags start false and are set only by the validators. Most flags are read only by
 * isFormValid, so a field counts as valid only after its validator has run since its last edit.
 */
public class NewAccountActivity extends MoPttActivity {

    /**
     * Flipped by onNewMail. In enter-code mode it decides whether isFormValid needs a valid email
     * (true) or a non-empty code (false).
     */
    boolean mailVerificationPending;
    boolean accountValid;
    boolean passwordValid;
    boolean passwordsMatch;
    boolean nicknameValid;
    boolean realNameValid;
    boolean addressValid;
    boolean genderSelected;
    boolean emailValid;
    boolean codeValid;
    boolean serviceUnitValid;
    private final boolean signupFlag = false;
    /**
     * Set the first time a captcha URL comes back, so the explanation dialog before the captcha
     * appears once per activity instance.
     */
    boolean captchaShown = false;
    /**
     * Last account text seen by validateAccount. An unchanged value keeps the stored validity and
     * error, and a changed one clears them.
     */
    String previousAccount;
    String accountError;
    String accountMessage;
    /**
     * Session of the most recent submission. Each submit method and signUp overwrite it;
     * submitRegistrationForm keeps its own local session and hands it on instead.
     */
    EmailVerifyPage pttClient;
    /**
     * Read from the "server" extra (default 1) in new-account mode and used to build the
     * ConnectionConfig in submitRegistrationForm.
     */
    int serverId;
    /**
     * Mode flags read once in onCreate. When both extras are set, advancedRegister wins the layout
     * choice, and onOk and isFormValid check it first.
     */
    boolean advancedRegister;
    boolean enterCodeMode;
    EditText accountEdit;
    EditText passwordEdit;
    EditText passwordConfirmEdit;
    EditText nicknameEdit;
    EditText realNameEdit;
    EditText addressEdit;
    EditText emailEdit;
    EditText verificationCodeEdit;
    Button submitButton;
    /**
     * These three views are bound only in advanced mode. isFormValid reads emailOptionCheck only
     * after advancedRegister is true, so other layouts never touch it.
     */
    EditText serviceUnitEdit;
    CheckedTextView optionalCheck;
    CheckedTextView emailOptionCheck;

    /**
     * JavaScript bridge registered as HTMLOUT in showCaptchaWebView. The injected script passes it
     * the page HTML after each page load.
     */
    static class CaptchaBridge {
        /**
         * Stays null until the first match. After that, later page loads cannot fire the listener
         * again.
         */
        String captchaCode;
        CaptchaListener callback;
        interface CaptchaListener { void onCaptchaExtracted(String code); }

        CaptchaBridge(CaptchaListener listener) {
            this.callback = listener;
        }

        // Called from the page script; pulls the code out of the page only once
        @JavascriptInterface
        public void processHTML(String html) {
            if (this.captchaCode == null) {
                // The non-greedy groups stop at the first closing span after the fixed label, so
                // only the text inside that span is captured. A page without the label leaves
                // captchaCode null, and the next load tries again.
                Matcher matcher = Pattern.compile("您的驗證碼為 <span.*?>(.+?)</span>").matcher(html);
                if (matcher.find()) {
                    this.captchaCode = matcher.group(1);
                    // Read into a local and null-checked, so a bridge built without a listener
                    // just stores the code.
                    CaptchaListener captchaListener = this.callback;
                    if (captchaListener != null) {
                        captchaListener.onCaptchaExtracted(this.captchaCode);
                    }
                }
            }
        }
    }

    /**
     * Static forwarders to the private validators. sendCaptchaPage is how the worker in
     * submitRegistrationForm reaches showCaptchaWebView.
     */
    static void revalidateAddress(NewAccountActivity newAccountActivity) {
        newAccountActivity.validateAddress();
    }

    static void revalidateRealName(NewAccountActivity newAccountActivity) {
        newAccountActivity.validateRealName();
    }

    static void revalidateServiceUnit(NewAccountActivity newAccountActivity) {
        newAccountActivity.validateServiceUnit();
    }

    static void sendCaptchaPage(NewAccountActivity newAccountActivity, String str, EmailVerifyPage emailVerifyPage) {
        newAccountActivity.showCaptchaWebView(str, emailVerifyPage);
    }

    /**
     * Length is measured with Big5Converter's encoded length, not String.length(), so the 8
     * minimum applies to the encoded form. The flag is cleared first and then set from the
     * outcome.
     */
    private void validateAddress() {
        boolean addressValid = false;
        this.addressValid = false;
        String obj = this.addressEdit.getText().toString();
        String string = null;
        if (Big5Converter.getInstance().getEncodedLength(obj.toCharArray(), 0, obj.length()) < 8) string = "地址長度太短";
        TextView textView = (TextView) findViewById(R.id.address_validation);
        if (string != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(string);
        } else {
            textView.setVisibility(View.GONE);
            addressValid = true;
        }
        this.addressValid = addressValid;
        // The result is ignored here; only onOk and onValidationMailSent act on it.
        isFormValid();
    }

    /**
     * Only checks for empty input. The 13-length cap comes from limitLength in the watcher set up
     * in onCreate.
     */
    private void validateVerificationCode() {
        boolean codeValid = false;
        this.codeValid = false;
        String obj = this.verificationCodeEdit.getText().toString();
        String string = null;
        if (obj.length() == 0) string = "請輸入認證碼";
        TextView textView = (TextView) findViewById(R.id.code_validation);
        if (string != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(string);
        } else {
            codeValid = true;
            textView.setVisibility(View.GONE);
        }
        this.codeValid = codeValid;
        isFormValid();
    }

    /**
     * The length check comes first. "a@" (length 2) gets the too-short message even though it has
     * '@', while "abc" passes the length test and fails the '@' test. Any text of encoded length 3
     * or more that contains '@' is accepted.
     */
    private void validateEmail() {
        boolean emailValid = false;
        this.emailValid = false;
        String obj = this.emailEdit.getText().toString();
        String string = null;
        if (Big5Converter.getInstance().getEncodedLength(obj.toCharArray(), 0, obj.length()) < 3) {
            string = "Email長度太短";
        } else if (!obj.contains("@")) {
            string = "Email格式錯誤";
        }
        TextView textView = (TextView) findViewById(R.id.email_validation);
        if (string != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(string);
        } else {
            emailValid = true;
            textView.setVisibility(View.GONE);
        }
        this.emailValid = emailValid;
        isFormValid();
    }

    /**
     * Same pattern as validateAddress with an encoded minimum of 4.
     */
    private void validateRealName() {
        boolean realNameValid = false;
        this.realNameValid = false;
        String obj = this.realNameEdit.getText().toString();
        String string = null;
        if (Big5Converter.getInstance().getEncodedLength(obj.toCharArray(), 0, obj.length()) < 4) string = "姓名長度太短";
        TextView textView = (TextView) findViewById(R.id.real_name_validation);
        if (string != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(string);
        } else {
            realNameValid = true;
            textView.setVisibility(View.GONE);
        }
        this.realNameValid = realNameValid;
        isFormValid();
    }

    /**
     * Same pattern with an encoded minimum of 6. Only advanced mode binds serviceUnitEdit, so only
     * that mode may call this.
     */
    private void validateServiceUnit() {
        boolean serviceUnitValid = false;
        this.serviceUnitValid = false;
        String obj = this.serviceUnitEdit.getText().toString();
        String string = null;
        if (Big5Converter.getInstance().getEncodedLength(obj.toCharArray(), 0, obj.length()) < 6) string = "服務單位長度太短";
        TextView textView = (TextView) findViewById(R.id.service_unit_validation);
        if (string != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(string);
        } else {
            serviceUnitValid = true;
            textView.setVisibility(View.GONE);
        }
        this.serviceUnitValid = serviceUnitValid;
        isFormValid();
    }

    /**
     * Runs after the email confirmation dialog started by submitSignup(true). Passing false skips
     * the confirmation branch, so the form is sent this time instead of asking again.
     */
    private void submitRegistration() {
        submitSignup(false);
    }

    /**
     * Only the positive button continues. Admin review is requested through
     * submitVerification(true, false), which sends an empty code.
     */
    private void onAdminConfirmed(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) submitVerification(true, false);
    }

    /**
     * The focus handlers below validate when a field loses focus (z false), not when it gains it.
     */
    private void onRealNameFocusChanged(View view, boolean z) {
        if (!z) validateRealName();
    }

    private void onAddressFocusChanged(View view, boolean z) {
        if (!z) validateAddress();
    }

    private void onAccountFocusChanged(View view, boolean z) {
        if (!z) validateAccount();
    }

    private void onPasswordFocusChanged(View view, boolean z) {
        if (!z) validatePassword();
    }

    private void onPasswordConfirmFocusChanged(View view, boolean z) {
        if (!z) validatePasswordConfirm();
    }

    private void onNicknameFocusChanged(View view, boolean z) {
        if (!z) validateNickname();
    }

    private void onGenderChecked(RadioGroup radioGroup, int i) {
        validateGender();
    }

    /**
     * The check state of these CheckedTextViews changes only through the click handlers here.
     */
    private void toggleOptional(View view) {
        this.optionalCheck.toggle();
    }

    /**
     * The email input group follows the option, so the email field is visible only when it will be
     * sent and validated.
     */
    private void onEmailOptionClicked(View view) {
        this.emailOptionCheck.toggle();
        findViewById(R.id.validation_email_group).setVisibility(this.emailOptionCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void onServiceUnitFocusChanged(View view, boolean z) {
        if (!z) validateServiceUnit();
    }

    /**
     * Returns Void so it fits the callback passed to the registration guard.
     */
    private Void finishActivityResult() {
        finish();
        return null;
    }

    /**
     * The argument is ignored; onResume passes null. The guard receives finish as the callback it
     * may call.
     */
    private Void onSignupConfigLoaded(NamedItem namedItem) {
        RegistrationGuardKt.guardPttRegistration(this, ()-> finishActivityResult());
        return null;
    }

    private void submitEmailVerification() {
        submitVerification(false, true);
    }

    /**
     * Both notice handlers report RESULT_OK to the caller before closing, whichever button closed
     * the dialog.
     */
    private void finishAfterPendingReview(DialogInterface dialogInterface, int i) {
        setResult(RESULT_OK);
        finish();
    }

    private void finishAfterMailNotice(DialogInterface dialogInterface, int i) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Cancelling the terms dialog and declining the terms both leave the screen.
     */
    private void onTermsCancelled(DialogInterface dialogInterface) { closeActivity(); }

    private void onTermsDeclined(DialogInterface dialogInterface, int i) { closeActivity(); }

    /**
     * The captcha dialog cannot be cancelled by back or outside touch, so this button is the only
     * user exit. It drops the progress indicator that submitRegistrationForm left up and closes
     * the captcha session.
     */
    private void onCaptchaCancelled(EmailVerifyPage emailVerifyPage, DialogInterface dialogInterface, int i) {
        this.dismissProgress();
        emailVerifyPage.disconnect(true);
    }

    /**
     * The same session is kept for verifyEmailCode, which needs the connection that asked for the
     * captcha.
     */
    private void onCaptchaCodeReceived(AlertDialog dialogC2, EmailVerifyPage emailVerifyPage, String captchaCode) {
        dialogC2.dismiss();
        this.verifyEmailCode(emailVerifyPage, captchaCode);
    }

    /**
     * Shows the captcha URL in a WebView inside a non-cancelable dialog. Each finished page load
     * injects a script that passes the document HTML to the HTMLOUT bridge, and the bridge reports
     * the code once.
     */
    private void showCaptchaWebView(String url, EmailVerifyPage emailVerifyPage) {
        WebView webView = new WebView(this);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                // Hand the loaded page's HTML to the HTMLOUT bridge
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        });
        // The dialog is built on the theme-wrapped context, not the activity itself.
        Context themedContext = ThemeManager.getInstance().wrapContext(this);
        AlertDialog.Builder dialogBuilder = new ThemedAlertDialogBuilder(themedContext);
        dialogBuilder.setView(webView);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton("取消", (dialog, which) -> onCaptchaCancelled(emailVerifyPage, dialog, which));
        final AlertDialog dialog = dialogBuilder.show();
        // Created after show() because its listener dismisses this dialog and so needs the
        // reference.
        CaptchaBridge bridge = new CaptchaBridge(captchaCode -> onCaptchaCodeReceived(dialog, emailVerifyPage, captchaCode));
        // Registered before loadUrl, because a WebView exposes an added interface to JavaScript
        // only from the next page load.
        webView.addJavascriptInterface(bridge, "HTMLOUT");
        webView.loadUrl(url);
    }

    /**
     * Three requests share this path. Both flags false sends the typed code, isAdminVerification
     * sends an empty code to ask for manual review, and isEmailChange sends a new email. Callers
     * here never pass both flags true.
     */
    void submitVerification(boolean isAdminVerification, boolean isEmailChange) {
        // The code is null for the admin and email cases. compute turns a null code into "".
        final String verificationCode = isEmailChange || isAdminVerification ? null : verificationCodeEdit.getText().toString();
        final String email = isEmailChange ? emailEdit.getText().toString() : null;
        pttClient = new EmailVerifyPage();
        AsyncWorker worker = new ContextWorker(pttClient, this) {
            @Override
            protected void compute(ArgHolder arg) throws IOException {
                PttClient holderPttObject = NewAccountActivity.this.getPttClient();
                // The worker's session is the EmailVerifyPage created just above, logged in with
                // the main client's connection settings and credentials.
                EmailVerifyPage pttClientNew = (EmailVerifyPage) getSession();
                pttClientNew.setConnectionConfig(holderPttObject.getConnectionConfig());
                pttClientNew.login(holderPttObject.userId, holderPttObject.password, false, PttClient2.CallbackWrapper.of(false));
                // A non-null value is a message from the server, which onResult treats as a
                // failure. Null means the request went through.
                arg.setValue(email != null ? pttClientNew.submitEmail(email, ContactType.verfication) : pttClientNew.submitVerificationCode(verificationCode == null ? "" : verificationCode, ContactType.verfication));
            }

            @Override
            protected void onResult(Result result) {
                NewAccountActivity.this.dismissProgress();
                String logMessage;
                if (result.getError() != null) {
                    // Errors are shown only while the session is logged in; otherwise only the
                    // progress indicator is removed.
                    if (getSession().isLoggedIn()) DialogHelper.showMessage(NewAccountActivity.this, result.getError().toString(), "唉呀！", 1);
                    logMessage = null;
                } else if (result.getValue() != null) {
                    DialogHelper.showMessage(NewAccountActivity.this, result.getValue().toString(), "唉呀！", 1);
                    logMessage = null;
                } else if (isEmailChange) {
                    NewAccountActivity.this.showEmailVerificationNotice();
                    logMessage = "change email";
                } else if (isAdminVerification) {
                    NewAccountActivity.this.showPendingReview();
                    logMessage = "change to admin verification";
                } else {
                    DialogHelper.showMessageWithListener(NewAccountActivity.this, "註冊成功", "啊哈！", 1, (dialog, which) -> onSuccessConfirmed(dialog, which));
                    logMessage = "verification code pass";
                }
                // Analytics are logged only for the three success branches.
                if (logMessage != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", logMessage);
                    NewAccountActivity.this.getAnalytics().logEvent("account_verification_advance", bundle);
                }
                ((EmailVerifyPage) getSession()).disconnect(true);
            }

            private void onSuccessConfirmed(DialogInterface dialog, int which) {
                NewAccountActivity.this.setResult(RESULT_OK);
                NewAccountActivity.this.finish();
            }
        };
        // Progress shows before the worker starts, and onResult dismisses it on every branch.
        showSimpleProgress("請稍候...");
        worker.execute2();
    }

    /**
     * Sends the advanced registration form. The email is included only when its option is checked,
     * otherwise it is null. With isChangeToAuth and an email, it first asks for confirmation and
     * returns, and submitRegistration calls back with false.
     */
    void submitSignup(boolean isChangeToAuth) {
        final String realName = this.realNameEdit.getText().toString();
        final String address = this.addressEdit.getText().toString();
        final String serviceUnit = this.serviceUnitEdit.getText().toString();
        final String email = this.emailOptionCheck.isChecked() ? this.emailEdit.getText().toString() : null;
        final boolean isOptionalChecked = this.optionalCheck.isChecked();
        if (isChangeToAuth && email != null) {
            confirmEmailThen(email, () -> submitRegistration());
            return;
        }
        pttClient = new EmailVerifyPage();
        AsyncWorker worker = new ContextWorker(pttClient, this) {
            @Override
            protected void compute(ArgHolder arg) throws IOException {
                PttClient p = NewAccountActivity.this.getPttClient();
                EmailVerifyPage pttClientNew = (EmailVerifyPage)getSession();
                pttClientNew.setConnectionConfig(p.getConnectionConfig());
                pttClientNew.login(p.userId, p.password, false, PttClient2.CallbackWrapper.of(false));
                // The service unit goes before the address here, unlike the order the fields are
                // read above.
                arg.setValue(pttClientNew.submitRegisterForm(realName, serviceUnit, address, email, isOptionalChecked));
            }

            @Override
            protected void onResult(Result result) {
                NewAccountActivity.this.dismissProgress();
                // When an error is returned, no message is shown; the progress goes away and the
                // session is disconnected.
                if (result.getError() == null) {
                    String logMessage;
                    if (result.getValue() != null) {
                        DialogHelper.showMessage(NewAccountActivity.this, result.getValue().toString(), "唉呀！", 1);
                        logMessage = null;
                    } else if (email != null) {
                        NewAccountActivity.this.showEmailVerificationNotice();
                        logMessage = "email";
                    } else {
                        NewAccountActivity.this.showPendingReview();
                        logMessage = "administrator";
                    }
                    if (logMessage != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("by", logMessage);
                        NewAccountActivity.this.getAnalytics().logEvent("account_verification", bundle);
                    }
                }
                ((EmailVerifyPage) getSession()).disconnect(true);
            }
        };
        showSimpleProgress("請稍候...");
        worker.execute2();
    }

    /**
     * Last step of new-account creation. It reuses the session that passed the captcha and
     * registers it with the form values, read from the views before the worker starts. No progress
     * is shown here; the progress from submitRegistrationForm is still up and is dismissed in
     * onResult.
     */
    void signUp(EmailVerifyPage pttClient) {
        final String account = this.accountEdit.getText().toString();
        final String password = this.passwordEdit.getText().toString();
        final String nickname = this.nicknameEdit.getText().toString();
        final String realName = this.realNameEdit.getText().toString();
        final String address = this.addressEdit.getText().toString();
        // Gender is sent as true when the male button is checked. validateGender has already
        // required one of the two.
        final boolean gender = ((RadioButton) findViewById(R.id.male)).isChecked();
        this.pttClient = pttClient;
        new ContextWorker(this.pttClient, this) {
            @Override
            protected void compute(ArgHolder arg) {
                EmailVerifyPage p = (EmailVerifyPage)getSession();
                arg.setValue(p.register(account, password, nickname, realName, address, gender));
            }

            @Override
            protected void onResult(Result result) {
                NewAccountActivity.this.dismissProgress();
                if (result.getError() != null) {
                    if (getSession().isLoggedIn()) DialogHelper.showMessage(NewAccountActivity.this, result.getError().toString(), "唉呀！", 1);
                } else if (result.getValue() != null) {
                    String message = result.getValue().toString();
                    DialogHelper.showMessageWithListener(NewAccountActivity.this, message, "唉呀！", 1, (dialog, which) -> onDuplicateAccount(message, dialog, which));
                } else {
                    // Success tells the user to log in from the login screen. Confirming reports
                    // RESULT_OK and closes.
                    DialogHelper.showMessageWithListener(NewAccountActivity.this, "註冊成功，請回到登入畫面登入您的帳號", "啊哈！", 1, (dialog, which) -> onSignupConfirmed(dialog, which));
                    NewAccountActivity.this.getAnalytics().logEvent("sign_up", null);
                }
                ((EmailVerifyPage) getSession()).disconnect(true);
            }

            private void onDuplicateAccount(String message, DialogInterface dialog, int which) {
                // Only a refusal starting with the fixed "ID already in use" text moves focus to
                // the account field and selects it for retyping.
                if (message.startsWith("此代號已經有人使用")) {
                    NewAccountActivity.this.accountEdit.requestFocus();
                    NewAccountActivity.this.accountEdit.selectAll();
                }
            }

            private void onSignupConfirmed(DialogInterface dialog, int which) {
                NewAccountActivity.this.setResult(RESULT_OK);
                NewAccountActivity.this.finish();
            }
        }.execute2();
    }

    /**
     * Valid when either radio button is checked. The error label shows only while neither is
     * checked.
     */
    void validateGender() {
        this.genderSelected = false;
        RadioButton maleButton = (RadioButton) findViewById(R.id.male);
        RadioButton femaleButton = (RadioButton) findViewById(R.id.female);
        if (maleButton.isChecked() || femaleButton.isChecked()) {
            this.genderSelected = true;
        }
        findViewById(R.id.gender_validation).setVisibility(this.genderSelected ? View.GONE : View.VISIBLE);
        isFormValid();
    }

    /**
     * Same encoded-length pattern as the other text fields, with a minimum of 2.
     */
    void validateNickname() {
        this.nicknameValid = false;
        String value = this.nicknameEdit.getText().toString();
        String errorMessage = null;
        if (Big5Converter.getInstance().getEncodedLength(value.toCharArray(), 0, value.length()) < 2) {
            errorMessage = "暱稱長度太短";
        }
        TextView errorView = (TextView) findViewById(R.id.nickname_validation);
        if (errorMessage != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorMessage);
        } else {
            errorView.setVisibility(View.GONE);
            this.nicknameValid = true;
        }
        isFormValid();
    }

    /**
     * Uses the plain char count (minimum 4), not the encoded length. passwordsMatch is cleared and
     * recomputed only when the password is valid, so a short password always leaves passwordsMatch
     * false as well.
     */
    void validatePassword() {
        this.passwordValid = false;
        this.passwordsMatch = false;
        String value = this.passwordEdit.getText().toString();
        String errorMessage = null;
        if (value.length() < 4) {
            errorMessage = "密碼長度必須至少4個字元";
        }
        TextView errorView = (TextView) findViewById(R.id.password_validation);
        if (errorMessage != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorMessage);
        } else {
            this.passwordValid = true;
            errorView.setVisibility(View.GONE);
            checkPasswordsMatch();
        }
        isFormValid();
    }

    /**
     * Recomputes the match every time. Two empty fields count as matching, but passwordValid is
     * still false then, so the form stays invalid.
     */
    void validatePasswordConfirm() {
        this.passwordsMatch = false;
        checkPasswordsMatch();
        String errorMessage = null;
        if (!this.passwordsMatch) {
            errorMessage = "兩次輸入密碼不相同";
        }
        TextView errorView = (TextView) findViewById(R.id.password_merged_validation);
        if (errorMessage != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorMessage);
        } else {
            errorView.setVisibility(View.GONE);
        }
        isFormValid();
    }

    /**
     * Checks the account field. An empty field stores "" in accountMessage and returns early,
     * without touching the labels or calling isFormValid. Otherwise the stored accountError is
     * used unless the value is under 4 chars. With no error, accountValid becomes true and the
     * message label keeps its current visibility.
     */
    void validateAccount() {
        String value = this.accountEdit.getText().toString();
        // Compared before previousAccount is overwritten, so a repeat call with the same text
        // keeps the previous result.
        boolean sameAsLast = value.equals(this.previousAccount);
        this.previousAccount = value;
        if (!sameAsLast) {
            this.accountValid = false;
            this.accountError = null;
        }
        if (value.length() == 0) {
            this.accountMessage = "";
            return;
        }
        String errorMessage = this.accountError;
        if (value.length() < 4) {
            errorMessage = "帳號長度必須至少4個字元";
        }
        TextView errorView = (TextView) findViewById(R.id.acc_validation);
        TextView messageView = (TextView) findViewById(R.id.acc_validation_msg);
        if (errorMessage != null) {
            errorView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            errorView.setText(errorMessage);
        } else {
            errorView.setVisibility(View.GONE);
            this.accountValid = true;
        }
        isFormValid();
    }

    public void closeActivity() {
        finish();
    }

    /**
     * The result depends on the layout mode. Register needs every account field plus a gender.
     * Advanced register needs real name, address and service unit, plus a valid email when
     * emailOptionCheck is checked. Enter-code mode needs a valid email while a new mail is pending,
     * otherwise a non-empty code. Validators call this but ignore the result; only onOk and
     * onValidationMailSent act on it.
     */
    boolean isFormValid() {
        // Rules for the new-account layout: every account field plus a gender.
        if (!this.advancedRegister && this.accountValid && this.passwordValid && this.passwordsMatch && this.nicknameValid && this.realNameValid && this.addressValid && this.genderSelected) {
            return true;
        }
        // Rules for the advanced layout. The email counts only when its option is checked.
        if (this.advancedRegister && this.realNameValid && this.addressValid && this.serviceUnitValid && (!this.emailOptionCheck.isChecked() || this.emailValid)) {
            return true;
        }
        // Falls through to enter-code mode. Any other layout that failed its branch above returns
        // false here.
        return this.enterCodeMode && ((this.mailVerificationPending && this.emailValid) || (!this.mailVerificationPending && this.codeValid));
    }

    /**
     * Sends the captcha code read by CaptchaBridge. A null result means it was accepted, and the
     * same session goes on to signUp without disconnecting. An error or a server message dismisses
     * the progress and closes the session.
     */
    void verifyEmailCode(EmailVerifyPage pttClient, String emailVerificationCode) {
        new ContextWorker(pttClient, this) {
            @Override
            protected void compute(ArgHolder arg) throws WatchTimeoutException {
                EmailVerifyPage p = (EmailVerifyPage)getSession();
                arg.setValue(p.verifyCaptcha(emailVerificationCode));
            }

            @Override
            protected void onResult(Result result) {
                if (result.getError() != null) {
                    NewAccountActivity.this.dismissProgress();
                    if (getSession().isLoggedIn()) DialogHelper.showMessage(NewAccountActivity.this, result.getError().toString(), "唉呀！", 1);
                    pttClient.disconnect(true);
                } else if (result.getValue() != null) {
                    NewAccountActivity.this.dismissProgress();
                    String verificationResponse = result.getValue().toString();
                    DialogHelper.showMessage(NewAccountActivity.this, verificationResponse, "唉呀！", 1);
                    pttClient.disconnect(true);
                } else {
                    NewAccountActivity.this.signUp(pttClient);
                }
            }
        }.execute2();
    }

    /**
     * Dialog type 3 is used for the confirmation, and onAdminConfirmed goes on only with the
     * positive button.
     */
    public void onAdminValidation(View view) {
        DialogHelper.showMessageWithListener(this, "確定要改成站長手動認證嗎", "唉呀！", 3, (dialog, which) -> onAdminConfirmed(dialog, which));
    }

    /**
     * Auto-login and saved state are turned off before super.onCreate. A recreated instance
     * (non-null bundle) finishes at once, so a half-finished flow is never restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        setAutoLoginEnabled(false);
        setSaveStatesEnabled(false);
        super.onCreate(bundle);
        if (bundle != null) {
            finish();
            return;
        }
        this.advancedRegister = this.getIntent().getBooleanExtra("advRegister", false);
        this.enterCodeMode = this.getIntent().getBooleanExtra("enterCode", false);
        // The layout follows the mode; advancedRegister takes precedence over enterCodeMode.
        this.setContentView(this.advancedRegister ? R.layout.activity_advanced_signup : (this.enterCodeMode ? R.layout.activity_new_email_verify : R.layout.activity_new_account));
        this.submitButton = this.findViewById(R.id.ok);
        if (!this.enterCodeMode) {
            this.realNameEdit = this.findViewById(R.id.real_name);
            this.realNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Encoded-length caps used in this method: real name 19, address 49, service
                    // unit 39, account 12, password 8, confirmation 8, nickname 23, code 13.
                    limitLength(realNameEdit, editable, 19);
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Rechecks on each keystroke only while the field is invalid, so the error
                    // clears as soon as the text becomes valid. A valid field is checked again
                    // only on focus loss or OK.
                    if (!realNameValid) {
                        NewAccountActivity.this.validateRealName();
                    }
                }
            });
            this.realNameEdit.setOnFocusChangeListener((v, hasFocus) -> onRealNameFocusChanged(v, hasFocus));
            this.addressEdit = this.findViewById(R.id.address);
            this.addressEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    limitLength(addressEdit, editable, 49);
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    if (!addressValid) {
                        NewAccountActivity.this.validateAddress();
                    }
                }
            });
            this.addressEdit.setOnFocusChangeListener((v, hasFocus) -> onAddressFocusChanged(v, hasFocus));
            if (this.advancedRegister) {
                boolean noUserInfo;
                // Advanced mode needs the logged-in client's user info. A missing client, missing
                // info or a timeout closes the screen.
                try { noUserInfo = this.getPttClient() == null || this.getPttClient().getUserInfo() == null; }
                catch (WatchTimeoutException e) { noUserInfo = true; }
                if (noUserInfo) {
                    finish();
                    return;
                }
                // Users denied code verification have the validation_unit section hidden; everyone
                // else has the validation_email section hidden.
                if (this.getPttClient().getLoginStatus().codeVerificationDenied) {
                    DialogHelper.showMessage(this, "您不被允許使用認證碼認證。請填寫註冊申請單\n如果您之前曾使用 email 等認證方式通過註冊認證但又看到此訊息，代表您的認證由於資料不完整已被取消 (常見於申請開新看板的板主)", "唉呀！", 1);
                    findViewById(R.id.validation_unit).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.validation_email).setVisibility(View.GONE);
                }
                this.optionalCheck = findViewById(R.id.optional_validation);
                this.optionalCheck.setOnClickListener(v -> toggleOptional(v));
                this.emailOptionCheck = findViewById(R.id.email_validation_check);
                this.emailOptionCheck.setOnClickListener(v -> onEmailOptionClicked(v));
                this.serviceUnitEdit = findViewById(R.id.service_unit);
                this.serviceUnitEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        limitLength(serviceUnitEdit, editable, 39);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        if (!serviceUnitValid) {
                            NewAccountActivity.this.validateServiceUnit();
                        }
                    }
                });
                this.serviceUnitEdit.setOnFocusChangeListener((v, hasFocus) -> onServiceUnitFocusChanged(v, hasFocus));
                this.emailEdit = this.findViewById(R.id.validation_email_account);
                // Opens the help dialog for the advanced form once it is set up.
                showSignupHelp();
            } else {
                this.serverId = this.getIntent().getIntExtra("server", 1);
                this.accountEdit = this.findViewById(R.id.acc);
                this.accountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        limitLength(accountEdit, editable, 12);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        if (!accountValid) {
                            NewAccountActivity.this.validateAccount();
                        }
                    }
                });
                this.accountEdit.setOnFocusChangeListener((v, hasFocus) -> onAccountFocusChanged(v, hasFocus));
                this.passwordEdit = this.findViewById(R.id.pwd);
                this.passwordEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        limitLength(passwordEdit, editable, 8);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Any edit to the password empties the confirmation. That edit has length
                        // 0, so the confirmation watcher skips validation and the old match result
                        // is not reused.
                        passwordConfirmEdit.setText("");
                        if (!passwordValid) {
                            NewAccountActivity.this.validatePassword();
                        }
                    }
                });
                this.passwordEdit.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
                this.passwordConfirmEdit = this.findViewById(R.id.pwd2_edit);
                this.passwordConfirmEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        limitLength(passwordConfirmEdit, editable, 8);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Empty text does not trigger validation, which covers the reset from the
                        // password watcher.
                        if (!passwordsMatch && charSequence.length() > 0) {
                            NewAccountActivity.this.validatePasswordConfirm();
                        }
                    }
                });
                this.passwordConfirmEdit.setOnFocusChangeListener((v, hasFocus) -> onPasswordConfirmFocusChanged(v, hasFocus));
                this.nicknameEdit = this.findViewById(R.id.nick_name);
                this.nicknameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        limitLength(nicknameEdit, editable, 23);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        if (!nicknameValid) {
                            NewAccountActivity.this.validateNickname();
                        }
                    }
                });
                this.nicknameEdit.setOnFocusChangeListener((v, hasFocus) -> onNicknameFocusChanged(v, hasFocus));
                RadioGroup radioGroup = findViewById(R.id.gender);
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> onGenderChecked(group, checkedId));
                // New-account mode opens with the terms dialog; declining or cancelling it
                // finishes the activity.
                showTermsOfUse();
            }
        } else {
            this.verificationCodeEdit = this.findViewById(R.id.key);
            this.verificationCodeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    limitLength(verificationCodeEdit, editable, 13);
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
            this.emailEdit = this.findViewById(R.id.validation_email_account);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the remote-config listeners that onResume registers for this activity.
        RemoteConfigListeners.INSTANCE.removeAll(this);
    }

    @SuppressLint("SetTextI18n")
    public void onFillTestDataClicked(View view) {
    }

    /**
     * Toggles between sending a new verification email and entering a code. While an email is
     * pending, the email group shows, the button label changes, and the code submit and new-code
     * buttons are disabled. Cancelling restores them.
     */
    public void onNewMail(View view) {
        boolean wasPending = this.mailVerificationPending;
        this.mailVerificationPending = !wasPending;
        this.submitButton.setEnabled(wasPending);
        findViewById(R.id.validation_email_group).setVisibility(this.mailVerificationPending ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.new_email_btn)).setText(this.mailVerificationPending ? "取消重新填寫認證E-Mail" : "重新填寫認證E-Mail");
        findViewById(R.id.new_code_btn).setEnabled(!this.mailVerificationPending);
        findViewById(R.id.ok).setEnabled(!this.mailVerificationPending);
    }

    /**
     * Runs every validator for the current layout, so fields never focused still show their
     * errors, then stops on the first invalid result. Clearing the account field's focus fires its
     * focus handler first, and validateAccount then sees the same text again.
     */
    public void onOk(View view) {
        if (!this.enterCodeMode) {
            validateRealName();
            validateAddress();
            if (this.advancedRegister) {
                validateServiceUnit();
                if (this.emailOptionCheck.isChecked()) {
                    validateEmail();
                }
            } else {
                if (this.accountEdit.hasFocus()) {
                    this.accountEdit.clearFocus();
                }
                validateAccount();
                validatePassword();
                validatePasswordConfirm();
                validateNickname();
                validateGender();
            }
        } else {
            validateVerificationCode();
        }
        if (!isFormValid()) {
            DialogHelper.showMessage(this, "有欄位填寫錯誤，請檢查後再送出唷", "唉呀！", 1);
            return;
        }
        // Sends the request by mode: advanced form with email confirmation, code verification, or
        // the new-account captcha flow.
        if (this.advancedRegister) {
            submitSignup(true);
        } else if (this.enterCodeMode) {
            submitVerification(false, false);
        } else {
            submitRegistrationForm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume. The callback ignores the value and passes the finish action
        // to the registration guard through onSignupConfigLoaded.
        RemoteConfigListeners.INSTANCE.registerKey(this, FeatureFlag.SignupPtt1Disable, true, (Function1<Object, Unit>) (value) -> {
            onSignupConfigLoaded(null);
            return Unit.INSTANCE;
        });
    }

    /**
     * In enter-code mode isFormValid needs both a pending email and a valid address here.
     * Confirmation then leads to submitVerification(false, true).
     */
    public void onValidationMailSent(View view) {
        validateEmail();
        if (!isFormValid()) return;
        confirmEmailThen(this.emailEdit.getText().toString(), () -> submitEmailVerification());
    }

    /**
     * When the encoded length goes over the cap, the last character of the whole text is dropped,
     * and the cursor is kept but clamped to the new length. setText fires the watcher again, so
     * the check repeats until the text fits. Example: an 8 cap with 9 chars and the cursor at 9
     * gives 8 chars, cursor min(9, min(8, 8)) = 8. Empty text never exceeds a positive cap.
     */
    void limitLength(EditText editText, Editable text, int maxEncodedLength) {
        if (Big5Converter.getInstance().getEncodedLength(text.toString().toCharArray(), 0, text.length()) > maxEncodedLength) {
            int currentSelection = Math.min(editText.getSelectionStart(), Math.min(text.length() - 1, maxEncodedLength));
            editText.setText(text.subSequence(0, text.length() - 1));
            int newSelection = Math.min(currentSelection, editText.getText().length());
            editText.setSelection(newSelection);
        }
    }

    /**
     * Dialog type 12 shows the email for a final check. The action runs only on the positive
     * button; any other choice does nothing.
     */
    void confirmEmailThen(String email, Runnable confirmRunnable) {
        String message = "請再次確認您輸入的 E-Mail 位置\n" + email + "\n正確嗎?\n提醒您: 如果之後發現您輸入的註冊資料有問題，不僅註冊會被取消，原本認證用的 E-mail 也不能再用來認證。";
        DialogHelper.showMessageWithListener(this, message, "啊哈！", 12, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) confirmRunnable.run();
        });
    }

    /**
     * Opens a new session on the chosen server with the stored connection type and requests
     * registration. A captcha URL starts the captcha flow with this same session. Any other text
     * is shown as a message and the session is closed. An error is shown only while logged in.
     */
    void submitRegistrationForm() {
        EmailVerifyPage pttClient = new EmailVerifyPage();
        AsyncWorker worker = new ContextWorker(pttClient, this) {
            @Override
            protected void compute(ArgHolder arg) throws IOException {
                EmailVerifyPage p = (EmailVerifyPage)getSession();
                AppSettings settings = App.getInstance().getPreferences();
                ConnectionConfig config = ConnectionConfig.create(NewAccountActivity.this.serverId, SettingsExtKt.getConnectionType(settings));
                p.setConnectionConfig(config);
                String htmlContent = p.openRegistration();
                arg.setValue(htmlContent);
            }

            @Override
            protected void onResult(Result result) {
                if (result.getValue() != null) {
                    String content = result.getValue().toString();
                    String captchaHandlePrefix = "https://www.ptt.cc/captcha?handle=";
                    // Only a reply starting with the fixed captcha-handle URL is treated as a
                    // captcha page. The progress stays up through the captcha and until signUp
                    // finishes.
                    if (content.startsWith(captchaHandlePrefix)) {
                        // Explain the captcha step once before showing it
                        if (!NewAccountActivity.this.captchaShown) {
                            NewAccountActivity.this.captchaShown = true;
                            // The captcha opens from the dialog's listener, so it appears only
                            // after the user dismisses the explanation.
                            DialogHelper.showMessageWithListener(NewAccountActivity.this, "請在接下來的畫面中按照提示完成驗證步驟", "哎唷！", 1, (dialog, which) -> onCaptchaPrompt(content, pttClient, dialog, which));
                            return;
                        }
                        NewAccountActivity.sendCaptchaPage(NewAccountActivity.this, content, pttClient);
                        return;
                    }
                    NewAccountActivity.this.dismissProgress();
                    DialogHelper.showMessage(NewAccountActivity.this, content, "唉呀！", 1);
                    pttClient.disconnect(true);
                } else if (result.getError() != null) {
                    NewAccountActivity.this.dismissProgress();
                    if (getSession().isLoggedIn()) DialogHelper.showMessage(NewAccountActivity.this, result.getError().toString(), "唉呀！", 1);
                    pttClient.disconnect(true);
                }
            }

            private void onCaptchaPrompt(String content, EmailVerifyPage pttClient, DialogInterface dialog, int which) {
                NewAccountActivity.sendCaptchaPage(NewAccountActivity.this, content, pttClient);
            }
        };
        showSimpleProgress("請稍候...");
        worker.execute2();
    }

    /**
     * Confirming the notice reports RESULT_OK and closes the screen.
     */
    void showPendingReview() {
        DialogHelper.showMessageWithListener(this, "您的註冊申請單已送出並且尚在處理中，請耐心等候", "啊哈！", 1, (dialog, which) -> finishAfterPendingReview(dialog, which));
    }

    public void showSignupHelp() {
        String message = getString(R.string.pttclient_signup_more);
        Context themedContext = ThemeManager.getInstance().wrapContext(this);
        AlertDialog.Builder dialogBuilder = new ThemedAlertDialogBuilder(themedContext);
        dialogBuilder.setTitle("註冊單填寫說明");
        dialogBuilder.setMessage(message);
        // Help has no cancel action and a plain OK button, so dismissing it leaves the advanced
        // form open.
        dialogBuilder.setOnCancelListener(null);
        dialogBuilder.setPositiveButton("確定", null);
        dialogBuilder.show();
    }

    /**
     * Shown after an email is sent for verification. Confirming reports RESULT_OK and closes.
     */
    void showEmailVerificationNotice() {
        DialogHelper.showMessageWithListener(this, "我們即將寄出認證信(您應該會在數分鐘到數小時內收到)收到後您可以根據認證信標題的認證碼以完成註冊", "啊哈！", 1, (dialog, which) -> finishAfterMailNotice(dialog, which));
    }

    public void showTermsOfUse() {
        String message = getString(R.string.pttclient_signup);
        Context themedContext = ThemeManager.getInstance().wrapContext(this);
        AlertDialog.Builder dialogBuilder = new ThemedAlertDialogBuilder(themedContext);
        dialogBuilder.setTitle("使用者條款");
        dialogBuilder.setMessage(message);
        dialogBuilder.setOnCancelListener(dialog -> onTermsCancelled(dialog));
        // Agreeing only closes the dialog. Cancelling or declining finishes the activity through
        // the handlers above.
        dialogBuilder.setPositiveButton("同意", null);
        dialogBuilder.setNegativeButton("不同意", (dialog, which) -> onTermsDeclined(dialog, which));
        dialogBuilder.show();
    }

    /**
     * Exact string equality over the full texts, with no trimming. Two empty fields count as a
     * match.
     */
    void checkPasswordsMatch() {
        this.passwordsMatch = this.passwordEdit.getText().toString().equals(this.passwordConfirmEdit.getText().toString());
    }
}
