/*
 * Activity that collects a username and password for one of two servers and returns them to the
 * caller as an activity result, or returns a web-client choice instead. start launches it with
 * request code 4084, and its extras can preset the server and credentials. Server changes go
 * through showServerIndex, which loads that server's saved credentials, remember flag, label and
 * registration views. On login the remember flag is stored, and saved credentials are cleared when
 * the typed ones differ from them; then the activity finishes with RESULT_OK. A background task
 * fetches login announcements and caches the text in a static field, so a later instance shows the
 * last text at once.
 */
package mong.moptt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import app.ansi.DialogHelper;
import app.ansi.AppLog;

import java.util.Arrays;

import mong.moptt.extensions.RegistrationGuardKt;
import mong.moptt.ptt.PttClient;
import mong.moptt.service.AnnouncementItem;
import mong.moptt.service.MoPttService;
import mong.moptt.service.SessionManager;

public class LoginDialog extends MoPttActivity {

    /**
     * The context is cast to Activity, so a non-Activity Context throws ClassCastException.
     */
    public static void start(Context context, Bundle args) {
        Intent intent = new Intent();
        intent.setClass(context, LoginDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (args != null) {
            intent.putExtras(args);
        }
        ((Activity) context).startActivityForResult(intent, 4084);
    }

    private TextView connectionLabel;
    private CheckedTextView rememberCheckBox;

    private EditText usernameField;
    private EditText passwordField;

    /**
     * Server ids the dialog cycles through; selectedServerIndex is an index into this array, not
     * an id.
     */
    final static Integer[] serverIds = new Integer[]{1, 2};
    private int selectedServerIndex = 0;

    /**
     * Static, so the last fetched announcement text outlives this instance; null when there is
     * none.
     */
    static String loginMessage;

    //<editor-fold desc="Layout refresh">

    @Override
    protected void onLayoutRefresh() {
        super.onLayoutRefresh();
        if (isLandscape()) {
            usernameField.setGravity(Gravity.CENTER);
            passwordField.setGravity(Gravity.CENTER);
        } else {
            usernameField.setGravity(Gravity.LEFT);
            passwordField.setGravity(Gravity.LEFT);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Click Event Handler">
    public void OnClickServer(View view) {
        // Wraps around: with two entries, index 0 goes to 1 and 1 goes back to 0.
        int index = (selectedServerIndex + 1) % serverIds.length;
        showServerIndex(index);
    }

    public void OnLoginClicked(View view) {
        hideKeyboard(view);

        // An empty username is reported before the password is checked, and either case leaves the
        // dialog open.
        if (getUsername().isEmpty()) {
            DialogHelper.showMessage(
                    this,
                    "\u4f60\u9084\u6c92\u6709\u8f38\u5165\u5e33\u865f\u5594\uff01",
                    "\u5509\u5440\uff01",
                    1);
            return;

        } else if (getPassword().isEmpty()) {
            DialogHelper.showMessage(
                    this,
                    "\u4f60\u9084\u6c92\u6709\u8f38\u5165\u5bc6\u78bc\u5594\uff01",
                    "\u5509\u5440\uff01",
                    1);
            return;
        }

        AppSettings settings = App.getInstance().getPreferences();

        //remember option
        settings.setRemember(getServerId(), isRemembered());
        // Saved credentials are kept only when both fields match them exactly; otherwise they are
        // cleared, and no new values are saved here.
        if (!hasSavedCredentials()) {
            //clear saved credentials
            settings.setUsername(getServerId(), null);
            settings.setPassword(getServerId(), null);
            AppLog.verbose("LoginDialog", "Clear username/password settings");

        } else {
            AppLog.verbose("LoginDialog", "Keep username/password settings");
        }

        // The caller reads these extras from the result: the web-client flag, the server id and
        // the typed credentials.
        Intent intent = new Intent();
        intent.putExtra("useWebClient", false);
        intent.putExtra("server", getServerId());
        intent.putExtra("username", getUsername());
        intent.putExtra("password", getPassword());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void OnSettingsClicked(View view) {
        startActivityForResult(new Intent(this, SettingsActivity.class), 4087);
    }

    public void OnWebClientClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("useWebClient", true);
        // The web-client result uses the fixed server id 5 and carries no credentials.
        intent.putExtra("server", 5);
        setResult(RESULT_OK, intent);
        finish();
    }
    //</editor-fold>

    //<editor-fold desc="Click Radio Helper">
    public int getServerId() {
        return serverIds[selectedServerIndex];
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setPassword(String value) {
        passwordField.setText(value);
    }

    public void setRemembered(boolean value) {
        rememberCheckBox.setChecked(value);
    }

    public boolean isRemembered() {
        return rememberCheckBox.isChecked();
    }

    public void setUsername(String value) {
        // Non-null values are passed through SessionManager.normalizeEmail; null is passed
        // straight to setText.
        usernameField.setText(value == null ? null : SessionManager.normalizeEmail(value));
    }

    public String getUsername() {
        return usernameField.getText().toString();
    }
    //</editor-fold>

    //<editor-fold desc="Life cycle">

    public void onChatClicked(View view) {
        MoChatActivity.launch(this);
    }

    @Override
    public void onCreate(Bundle b) {
        setSaveStatesEnabled(false);
        setAutoLoginEnabled(false);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(b);

        setContentView(R.layout.activity_dialog_login);

        //UI
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        rememberCheckBox = findViewById(R.id.checkbox);
        connectionLabel = findViewById(R.id.connection_label);

        findViewById(R.id.chat_button).setOnClickListener(this::onChatClicked);
        findViewById(R.id.settings_button).setOnClickListener(this::OnSettingsClicked);
        rememberCheckBox.setOnClickListener(this::onRememberToggled);

        //allow only letters and digits in the username
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        // The character filter runs together with a 12-character length limit.
        usernameField.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(12)});

        View v = findViewById(R.id.signup);
        v.setClickable(true);
        v.setOnClickListener(this::openNewAccount);

        // This must follow the findViewById calls, because showServerIndex writes into those
        // views.
        restoreFromIntent();

        //hint that the server can be switched
        if (getServerId() == 1 && FeatureFlags.getInstance().isEnabled("login_dialog_switch_server")) {
            connectionLabel.setText(connectionLabel.getText() + "(\u9ede\u6211\u5207\u63db)");
        }

        fetchLoginMessage();
    }

    private void fetchLoginMessage() {
        TextView view = findViewById(R.id.ptt_message);
        // The cached text from an earlier fetch is shown before the new fetch finishes.
        if (loginMessage != null) {
            view.setText(loginMessage);
            view.setVisibility(View.VISIBLE);
        }

        // The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
        // on the default serial executor.
        new AsyncTask<Void, Void, AnnouncementItem[]>() {
            @Override
            protected AnnouncementItem[] doInBackground(Void... voids) {
                // The network fetch runs off the main thread; onPostExecute then updates the view
                // on the main thread.
                return fetchMessages(voids);
            }

            @Override
            protected void onPostExecute(AnnouncementItem[] pttMessages) {
                showLoginMessage(pttMessages);
            }

            AnnouncementItem[] fetchMessages(Void[] voids) {
                return new MoPttService().fetchNotifications(new String[]{"login"});
            }

            void showLoginMessage(AnnouncementItem[] messages) {
                if (messages != null && messages.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (AnnouncementItem item : messages) {
                        // Each announcement becomes one line; trim removes the last newline, and
                        // an all-blank result hides the view.
                        sb.append("\u3010" + item.message + "\u3011" + item.details + "\n");
                    }

                    loginMessage = sb.toString().trim();
                    view.setText(loginMessage);
                    view.setVisibility(loginMessage.length() > 0 ? View.VISIBLE : View.GONE);

                } else {
                    // A null or empty reply clears the cache, so later instances show nothing
                    // until a fetch succeeds.
                    loginMessage = null;
                    view.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void restoreFromIntent() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Only a positive server id restores credentials from the extras. They are set after
            // selectServer, so they replace the saved ones it loads.
            int server = args.getInt("server", -1);
            if (server > 0) {
                selectServer(server);

                setUsername(args.getString("username", ""));
                setPassword(args.getString("password", ""));
                return;
            }
        }

        //default server
        selectServer(App.getInstance().getPreferences().getLoginServer());
    }

    private void openNewAccount(View view) {
        int serverId = getServerId();
        if (serverId == 1) {
            // For server 1 the guard can stop registration; when it returns false, no activity
            // starts.
            if (!RegistrationGuardKt.guardPttRegistration(this, null)) {
                return;
            }
        }

        Intent intent = new Intent(LoginDialog.this, NewAccountActivity.class);
        intent.putExtra("server", getServerId());
        startActivity(intent);
    }

    private void selectServer(int server) {
        // An id not in serverIds gives -1, which showServerIndex maps to index 0.
        int index = Arrays.asList(serverIds).indexOf(server);
        showServerIndex(index);
    }

    private void onRememberToggled(View view) {
        rememberCheckBox.toggle();
    }

    private boolean hasSavedCredentials() {
        AppSettings settings = App.getInstance().getPreferences();
        if (getUsername().equals(settings.getUsername(getServerId())) &&
                getPassword().equals(settings.getPassword(getServerId()))) {
            return true;
        }
        return false;
    }

    private void showServerIndex(int index) {
        // Out-of-range indexes fall back to 0, so a stale saved index cannot overrun the array.
        selectedServerIndex = (index < 0 || index >= serverIds.length) ? 0 : index;
        int serverId = getServerId();
        // An unsupported id falls back to 1 for the preferences and views below, but
        // selectedServerIndex is unchanged, so getServerId still returns the original id.
        if (!PttClient.isSupported(serverId)) {
            serverId = 1;
        }

        setUsername(App.getInstance().getPreferences().getUsername(serverId));
        setPassword(App.getInstance().getPreferences().getPassword(serverId));
        setRemembered(App.getInstance().getPreferences().isRemember(serverId));
        connectionLabel.setText("\u9023\u7dda\u5230" + PttClient.getServerName(serverId));
        // The register view is visible only for server 1, and signup only where
        // PttClient.canRegister allows it.
        findViewById(R.id.register).setVisibility(serverId == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.signup).setVisibility(PttClient.canRegister(serverId) ? View.VISIBLE : View.GONE);

        // Once server 2 has been shown, the switch-server flag is turned off and the hint no
        // longer appears.
        if (serverId == 2 && FeatureFlags.getInstance().isEnabled("login_dialog_switch_server")) {
            FeatureFlags.getInstance().disable("login_dialog_switch_server");
        }
    }

    //</editor-fold>

    //<editor-fold desc="InstanceState">
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after super restores view state, so the saved credentials of the restored
        // server replace any restored field text.
        showServerIndex(savedInstanceState.getInt("SelectedServer", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SelectedServer", selectedServerIndex);
    }
    //</editor-fold>

    //<editor-fold desc="Hide keyboard when touch other view">
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch-down while a field has focus, the keyboard is hidden only if the touch lands
        // outside both fields, so moving between fields keeps it open.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            EditText targetView = null;
            if (passwordField.isFocused())
                targetView = passwordField;
            else if (usernameField.isFocused())
                targetView = usernameField;

            if (targetView != null) {
                Rect pwdArea = new Rect();
                passwordField.getGlobalVisibleRect(pwdArea);

                Rect usernameArea = new Rect();
                usernameField.getGlobalVisibleRect(usernameArea);

                if (!pwdArea.contains((int) event.getRawX(), (int) event.getRawY())
                        && !usernameArea.contains((int) event.getRawX(), (int) event.getRawY()))
                    hideKeyboard(targetView);
            }
        }
        // The event is always passed on; hiding the keyboard does not consume it.
        return super.dispatchTouchEvent(event);
    }
    //</editor-fold>
}
