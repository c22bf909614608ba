/*
 * Settings screen that binds checkboxes and spinners to the AppSettings from
 * App.getInstance().getPreferences() and writes each change straight back. initViews builds the
 * whole UI and may run twice: from onCreate, and again from onResume after a theme change.
 * Changing background or accent calls recreateWithThemeReset. That method recreates the activity
 * and carries a flag through the saved state, so the next instance sets night mode in onCreate and
 * reapplies the theme in onResume. Helper listener classes handle connection mode, sign-out and
 * debug-info sending. Request codes 4083 and 4087 change result reporting and which options
 * appear.
 */
package mong.moptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.DataBindingUtil;

import binding.SettingsActivityBinding;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.ansi.ThemeManager;
import app.connect.ConnectionKind;
import io.realm.kotlin.RealmConfiguration;
import io.realm.kotlin.Realm;
import support.Assertions;
import app.ansi.AppLog;
import app.imgur.PhotoLoader;

import java.util.ArrayList;
import java.util.HashSet;

import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.service.CacheType;
import mong.moptt.service.PollManager;
import mong.moptt.service.SessionManager;
import mong.moptt.view.SettingOptionPickerView;

public class SettingsActivity extends MoPttActivity {

    /**
     * When non-null, receives the activity results forwarded from onActivityResult.
     */
    CallbackManager callbackManager;

    /**
     * Checkbox views bound in initViews. The toggle methods do not follow the view numbers:
     * option2 is orientation lock via toggleOption3, option3 is show-bottom-most via
     * toggleOption4, and option4 is reverse post order via toggleOption2. Options 1, 5, 6 and 7
     * use the toggles with matching numbers.
     */
    CheckedTextView option1;
    CheckedTextView option2;
    CheckedTextView option3;
    CheckedTextView option4;
    CheckedTextView option5;
    CheckedTextView option6;
    CheckedTextView option7;
    CheckedTextView pollCheck;
    CheckedTextView pollDetailCheck;
    /**
     * Set after a theme-changing recreate and saved under "resetThemeWhenResume". When true,
     * onResume reapplies the theme, rebuilds the views and clears the flag.
     */
    boolean resetThemeOnResume = false;
    AppSettings settings;
    SettingsActivityBinding binding;
    /**
     * Set in initViews. ConnectionModeAdapter reads its selected item for the check mark, and
     * selectCurrentConnectionMode writes its selection.
     */
    Spinner connectionSpinner;

    /**
     * Reports RESULT_OK only when the activity was started with request code 4083, then recreates.
     * The flag is set right after recreate() and is written into the bundle by onSaveInstanceState
     * when the old instance is torn down.
     */
    void recreateWithThemeReset() {
        if (requestCode == 4083) setResult(RESULT_OK);
        recreate();
        resetThemeOnResume = true;
    }

    /**
     * Spinner adapter for accent options that paints each row's indicator with
     * ThemeManager.accentColors[item.value], so every option value must be a valid index there.
     * Only drop-down rows show a check, on selectedPosition, and -1 means none.
     */
    private static class ThemeColorAdapter extends ArrayAdapter<NamedValue> {
        int selectedPosition = -1;
        ThemeColorAdapter(Context context, NamedValue[] values) {
            super(context, R.layout.widget_settings_theme_color, R.id.option_title, values);
            setDropDownViewResource(R.layout.widget_settings_theme_color_dropdown);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            View indicator = view.findViewById(R.id.color_indicator);
            NamedValue item = getItem(position);
            indicator.setBackgroundColor(ThemeManager.accentColors[ (int) item.value ]);
            CheckedTextView textView = view.findViewById(R.id.option_title);
            textView.setChecked(position == selectedPosition);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            View indicator = view.findViewById(R.id.color_indicator);
            NamedValue item = getItem(position);
            indicator.setBackgroundColor(ThemeManager.accentColors[ (int) item.value ]);
            return view;
        }
    }

    /**
     * Inner rather than static because drop-down rows read the activity's connectionSpinner to
     * tick the selected kind. connectionSpinner must therefore be set before the drop-down opens.
     */
    class ConnectionModeAdapter extends ArrayAdapter<ConnectionKind> {
        ConnectionModeAdapter(Context context, ConnectionKind[] kinds) {
            super(context, android.R.layout.simple_spinner_item, android.R.id.text1, kinds);
            setDropDownViewResource(R.layout.widget_settings_conn_mode);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            ConnectionKind item = getItem(position);
            if (item == null) return view;
            // Appends a default label to the title text of the default kind.
            if (item.equals(ConnectionKind.getDefault())) {
                // mark default
                TextView title = view.findViewById(android.R.id.text1);
                title.append(" (預設值)");
            }
            // Chooses the description in order: WebSocket (matched by identity), then any other
            // secure kind, then a kind with a telnet port. Anything else gets null, which clears
            // text left in a reused row.
            String description = null;
            if (item == ConnectionKind.getWebsocket()) description = "官方推薦加密連線模式";
            else if (item.isSecure()) description = "加密連線模式";
            else if (item.getTelnetPort() != null) description = "未加密連線模式";
            TextView descriptionView = view.findViewById(android.R.id.text2);
            descriptionView.setText(description);
            CheckedTextView check = view.findViewById(R.id.conn_mode_check);
            check.setChecked(connectionSpinner.getSelectedItem() == item);
            return view;
        }
    }

    /**
     * Each toggle flips its checkbox first and then stores the new checked state, so the setting
     * matches what the box shows.
     */
    private void toggleOption1(View view) {
        option1.toggle();
        settings.setAutoLogin(option1.isChecked());
    }

    private void toggleOption2(View view) {
        option4.toggle();
        settings.setReversePostsOrder(option4.isChecked());
    }

    /**
     * Besides storing the flag, applies the lock right away and, when started with request code
     * 4083, reports RESULT_OK to the caller.
     */
    private void toggleOption3(View view) {
        option2.toggle();
        settings.setLockOrientation(option2.isChecked());
        applyOrientationLock();
        if (requestCode == 4083) {
            setResult(RESULT_OK);
        }
    }

    private void toggleOption4(View view) {
        option3.toggle();
        settings.setShowBottomMost(option3.isChecked());
    }

    private void toggleOption5(View view) {
        option5.toggle();
        settings.setAutoLoadImages(option5.isChecked());
    }

    private void toggleOption6(View view) {
        option6.toggle();
        settings.setUsePttCcShareLink(option6.isChecked());
    }

    /**
     * The detail checkbox is visible only while the main poll box is checked. PollManager receives
     * 3, null and the negated new checked state.
     */
    private void togglePollSetting(View view) {
        pollCheck.toggle();
        pollDetailCheck.setVisibility(pollCheck.isChecked() ? View.VISIBLE : View.GONE);
        PollManager.getInstance().setHidden(
                3, null, !pollCheck.isChecked());
    }

    /**
     * Same pattern for the detail box, using 1 in place of 3.
     */
    private void toggleSecondPollSetting(View view) {
        pollDetailCheck.toggle();
        PollManager.getInstance().setHidden(
                1, null, !pollDetailCheck.isChecked());
    }

    private void toggleOption7(View view) {
        option7.toggle();
        settings.setUseNewPostCommentUI(option7.isChecked());
    }

    /**
     * Called from a posted task in initViews, so the listener is attached only after the initial
     * selectCurrentConnectionMode call.
     */
    private void attachConnectionModeListener(AppCompatSpinner spinner, ConnectionModeAdapter adapter) {
        spinner.setOnItemSelectedListener(new ConnectionModeListener(this, adapter, spinner));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        settings = App.getInstance().getPreferences();
        // After a theme reset the saved bundle carries the flag, and night mode is set before
        // super.onCreate. A background value of 0 gives MODE_NIGHT_YES, and any other value gives
        // MODE_NIGHT_NO.
        if (savedInstanceState != null && savedInstanceState.getBoolean("resetThemeWhenResume")) {
            AppCompatDelegate.setDefaultNightMode(settings.getBackgroundColor()
                    == 0 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
        setAutoLoginEnabled(false);
        super.onCreate(savedInstanceState);
        // Builds the views here unless the flag is already set. In that case onResume builds them
        // after reapplying the theme.
        if (!resetThemeOnResume) initViews();
    }

    private void initViews() {
        // Can run more than once, each time replacing the content view, the binding and every view
        // field.
        setContentView(R.layout.settings_activity);
        final SettingsActivityBinding binding = DataBindingUtil.bind(getContentView());
        binding.accountView.setActivity(this);
        binding.accountView.setUser(FirebaseAuth.getInstance().getCurrentUser());
        binding.setSettings(App.getInstance().getPreferences());
        this.binding = binding;

        // Request code 4087 hides the theme pickers, option7 and the EULA entry.
        boolean useGeneralSettings = requestCode == 4087;
        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        option4 = findViewById(R.id.option4);
        option5 = findViewById(R.id.option5);
        option7 = findViewById(R.id.option7);
        pollCheck = findViewById(R.id.settings_hide_poll);
        pollDetailCheck = findViewById(R.id.settings_hide_poll_detail);
        option6 = findViewById(R.id.option6PttCcShareLink);

        int spinnerValue;

        // Startup page maps value 0 to position 0 and every other value to position 1. The
        // listener maps back the same way.
        spinnerValue = (settings.getStartupPage() == 0 ? 0 : 1);
        addOptionPicker(R.id.startup_page_picker, spinnerValue, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int value = i == 0 ? 0 : 1;
                settings.setStartupPage(value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                settings.setStartupPage(0);
            }
        });

        Boolean defaultValue = settings.getLogoutOthers();
        // Three-state mapping: null goes to 0, true to 1 and false to 2. The listener reverses it,
        // e.g. position 2 stores false.
        spinnerValue = defaultValue == null? 0 : (settings.getLogoutOthers() ? 1 : 2);
        addOptionPicker(R.id.non_overlap_pick, spinnerValue, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Boolean value = i == 0 ? null : (i == 1);
                settings.setLogoutOthers(value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                settings.setLogoutOthers(null);
            }
        });
        // None goes to 0, Right to 1 and any other gesture to 2. Position 2 stores Left.
        spinnerValue = settings.getGoBackGesture() == GoBackGesture.None ? 0 :
                (settings.getGoBackGesture() == GoBackGesture.Right ? 1 : 2);
        addOptionPicker(R.id.back_gesture_picker, spinnerValue, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                GoBackGesture value = i == 0 ? GoBackGesture.None :
                        (i == 1 ? GoBackGesture.Right : GoBackGesture.Left);
                settings.setGoBackGesture(value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                settings.setGoBackGesture(GoBackGesture.None);
            }
        });

        AppLog.log("background %s", settings.getBackgroundColor());
        // The stored background value is used directly as the spinner position, so the background
        // options must be listed in value order starting at 0.
        SettingOptionPickerView backgroundPicker = setupOptionPicker(R.id.background_picker,
                createOptionAdapter(), settings.getBackgroundColor(),
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int selectedId = ((Integer) ((NamedValue) adapterView.getAdapter()
                        .getItem(i)).value).intValue();
                AppLog.log("background selected %s, %s", i, selectedId);
                // Returns early when the reported value is already stored, so reselecting it does
                // not recreate the activity.
                if (settings.getBackgroundColor() == selectedId) return;
                settings.setBackgroundColor(selectedId);
                recreateWithThemeReset();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, falls back to the first option's value.
                settings.setBackgroundColor((Integer) ((NamedValue) adapterView.getAdapter().getItem(0)).value);
            }
        });
        ViewExtensionsKt.setHidden(backgroundPicker, useGeneralSettings);
        AppLog.log("accent %s", settings.getAccentColor());
        // The accent value is both the initial position and the adapter's checked position, which
        // again relies on the options being in value order.
        SettingOptionPickerView accentPicker = setupOptionPicker(R.id.theme_picker,
                createThemeAdapter(settings.getAccentColor()), settings.getAccentColor(),
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int selectedId = ((Integer) ((NamedValue) adapterView.getAdapter()
                        .getItem(i)).value).intValue();
                AppLog.log("accent selected %s,%s", i, selectedId);
                if (settings.getAccentColor() != selectedId) {
                    settings.setAccentColor(selectedId);
                    recreateWithThemeReset();
                }
                // Moves the check mark to the reported position even when the value is unchanged.
                ThemeColorAdapter themeAdapter = (ThemeColorAdapter) adapterView.getAdapter();
                themeAdapter.selectedPosition = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                settings.setAccentColor(0);
            }
        });
        ViewExtensionsKt.setHidden(accentPicker, useGeneralSettings);
        option1.setChecked(settings.isAutoLogin());
        option1.setOnClickListener(view -> toggleOption1(view));
        option4.setChecked(settings.isReversePostsOrder());
        option4.setOnClickListener(view -> toggleOption2(view));
        option2.setChecked(settings.isLockOrientation());
        option2.setOnClickListener(view -> toggleOption3(view));
        option3.setChecked(settings.isShowBottomMost());
        option3.setOnClickListener(view -> toggleOption4(view));
        // Hidden when the session is in web mode.
        if (getSessionState().isWebMode()) option3.setVisibility(View.GONE);
        option5.setChecked(settings.isAutoLoadImages());
        option5.setOnClickListener(view -> toggleOption5(view));

        option6.setChecked(settings.isUsePttCcShareLink());
        option6.setOnClickListener(view -> toggleOption6(view));
        // Both poll boxes are shown only for a Poll session. The detail box also requires the main
        // box to be checked, matching togglePollSetting.
        pollCheck.setVisibility(SessionManager.getInstance().isSessionOfType(CacheType.Poll) ? View.VISIBLE : View.GONE);
        pollCheck.setChecked(!PollManager.getInstance().isVisible(3, null));
        pollCheck.setOnClickListener(view -> togglePollSetting(view));
        pollDetailCheck.setVisibility(pollCheck.isChecked() &&
                SessionManager.getInstance().isSessionOfType(CacheType.Poll)
                ? View.VISIBLE : View.GONE);
        pollDetailCheck.setChecked(!PollManager.getInstance().isVisible(1, null));
        pollDetailCheck.setOnClickListener(view -> toggleSecondPollSetting(view));

        // option7 is hidden for request code 4087 or any site type other than 1, and in that case
        // gets no click listener.
        if (requestCode == 4087 || getSessionState().getSiteType() != 1) {
            option7.setVisibility(View.GONE);
        }
        else {
            option7.setChecked(settings.isUseNewPostCommentUI());
            option7.setOnClickListener(view -> toggleOption7(view));
        }
        // Only WebSocket and SSH are offered, in that order.
        ArrayList<ConnectionKind> list = new ArrayList<>();
        list.add(ConnectionKind.getWebsocket());
        list.add(ConnectionKind.getSsh());

        View connectionModePicker = findViewById(R.id.connection_mode_picker);
        AppCompatSpinner spinner = connectionModePicker.findViewById(R.id.endText);
        connectionSpinner = spinner;
        spinner.setPrompt("連線方式");
        applySpinnerTheme(spinner);

        SettingsActivity.ConnectionModeAdapter adapter = new SettingsActivity.ConnectionModeAdapter(
                this, list.toArray(new ConnectionKind[0]));
        spinner.setAdapter(adapter);

        // Restores the selection without animation before the listener exists, so it is not saved
        // or confirmed again.
        selectCurrentConnectionMode();

        spinner.post(() -> attachConnectionModeListener(spinner, adapter));

        if (useGeneralSettings) findViewById(R.id.init_eula).setVisibility(View.GONE);
}

    /**
     * Applies the accent to the drop-down popup's theme only for an AppCompatSpinner. Other
     * spinners are returned unchanged.
     */
    Spinner applySpinnerTheme(Spinner spinner) {
        if (spinner instanceof AppCompatSpinner) ThemeManager.getInstance()
                .applyAccent(((AppCompatSpinner) spinner).getPopupContext().getTheme());
        return spinner;
    }

    SettingOptionPickerView addOptionPicker(int viewId, int initialSpinnerValue, AdapterView.OnItemSelectedListener listener) {
        return setupOptionPicker(viewId, null, initialSpinnerValue, listener);
    }

    /**
     * With no adapter, keeps the spinner's existing adapter and only switches an ArrayAdapter to
     * the standard drop-down row. A negative initial value skips selection. A supplied adapter
     * gets its selection in a posted task, and a given listener is attached in a later posted
     * task, so the queue runs the selection first and the listener second.
     */
    SettingOptionPickerView setupOptionPicker(int viewId, SpinnerAdapter adapter, int initialSpinnerValue,
                                              AdapterView.OnItemSelectedListener listener) {
        SettingOptionPickerView optionPickerView = findViewById(viewId);
        Spinner spinner = optionPickerView.getPicker();
        Assertions.checkSoft(spinner != null, "Picker spinner not found");
        if (adapter == null) {
            SpinnerAdapter adapterLeft = spinner.getAdapter();
            if (adapterLeft instanceof ArrayAdapter) {
                ((ArrayAdapter) adapterLeft).setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
            }
        }
        else spinner.setAdapter(adapter);
        if (0 <= initialSpinnerValue) {
            if (adapter != null) spinner.post(() -> spinner.setSelection(initialSpinnerValue));
            else spinner.setSelection(initialSpinnerValue);
        }
        if (listener != null) spinner.post(() -> spinner.setOnItemSelectedListener(listener));
        applySpinnerTheme(spinner);
        return optionPickerView;
    }

    /**
     * Finds the saved kind with equals and selects it with setSelection(i, false). If no entry
     * matches, the spinner keeps its current selection. Used by initViews and by
     * ConnectionModeListener when a WebSocket choice is declined.
     */
    void selectCurrentConnectionMode() {
        ConnectionKind mode = SettingsExtKt.getConnectionType(settings);
        ArrayAdapter adapter = (ArrayAdapter) connectionSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (mode.equals(adapter.getItem(i))) {
                connectionSpinner.setSelection(i, false);
                break;
            }
        }
    }

    /**
     * Makes the stored accent value the checked position, e.g. accent 2 ticks the third row.
     */
    private ThemeColorAdapter createThemeAdapter(int mappedThemeValue) {
        ThemeColorAdapter adapter = new ThemeColorAdapter(this, ThemeManager.getAccentOptions());
        adapter.selectedPosition = mappedThemeValue;
        return adapter;
    }

    /**
     * Plain text adapter over ThemeManager.getBackgroundOptions(), whose NamedValue items carry
     * the Integer values read by the background listener.
     */
    private ArrayAdapter createOptionAdapter() {
        final ArrayAdapter backgroundAdapter = new ArrayAdapter(
                this, android.R.layout.simple_spinner_item, android.R.id.text1,
                ThemeManager.getBackgroundOptions());
        backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return backgroundAdapter;
    }

    public void onFunctionServerClicked(View view) {
    }

    public void OnBlacklistClicked(View view) {
        Intent intent = new Intent(this, BlacklistActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back just finishes the activity and sets no result here, so only earlier setResult calls
     * reach the caller.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public void onChatServerClicked(View view) {
    }

    /**
     * Clears the memory caches on the UI thread and Glide's disk cache on a background thread, as
     * Glide requires. The toast does not wait for the disk clear.
     */
    public void onClearImageCacheClicked(View view) {
        PhotoLoader.getInstance().clearCache();
        Glide.get(App.getInstance()).clearMemory();
        AsyncTask.execute(() -> Glide.get(App.getInstance()).clearDiskCache());
        Toast.makeText(this, "Image cache cleared", Toast.LENGTH_SHORT).show();
    }

    public void onFirebaseSignOutClicked(View view) {
        DialogHelper.showMessageWithListener(this, "您確定要登出帳號嗎", "登出",
                3,
                this::signOut);
    }

    /**
     * Registers the listener before signOut so an auth callback refreshes the account view, and
     * the listener unregisters itself after its first call. Failures are only logged.
     */
    private void signOut(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) try {
            AuthStateListener listener = new AuthStateListener(this);
            FirebaseAuth.getInstance().addAuthStateListener(listener);
            FirebaseAuth.getInstance().signOut();
        }
        catch (Exception e) {
            AppLog.error("SettingsActivity", "Sign out", e);
        }
    }

    public void onMediationTestSuiteClicked(View view) {
        MediationTestSuite.launch(this);
    }

    public void onMoChatServerClicked(View view) {
    }

    public void onNotificationSettingClicked(View view) {
        Intent intent = new Intent(this, NotificationSettingActivity.class);
        startActivity(intent);
    }

    public void onRandomChatServerClicked(View view) {
    }

    public void onRemoveAppIdClicked(View view) {
        DialogHelper.showMessageWithListener(this, "確定清除App ID?", "清除App ID", 3, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) App.getInstance().getPreferences().clearAppId();
        });
    }

    public void onRemoveDefaultRealmClicked(View view) {
        // Deletes the Realm file for a configuration built with an empty schema set, without a
        // confirmation dialog.
        Realm.Companion.deleteRealm(RealmConfiguration.Companion.create(new HashSet<>()));
    }

    public void onRemoveFcmIdClicked(View view) {
        DialogHelper.showMessageWithListener(this, "確定清除Fcm ID?", "清除Fcm ID", 3, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                FirebaseMessaging.getInstance().deleteToken();
            }
        });
    }

    public void onResetTutorial(View view) {
        // On confirmation, clears the one-shot store and all tutorial flags together.
        DialogHelper.showMessageWithListener(this, "確定重設教學提示?", "重設教學提示", 3, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                OneShotStore.getInstance().clearShots();
                Tutorial.getSharedInstance().resetAll();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, and restoring the flag here lets onResume finish a theme reset.
        super.onRestoreInstanceState(savedInstanceState);
        resetThemeOnResume = savedInstanceState.getBoolean("resetThemeWhenResume");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resetThemeOnResume) {
            // Clears the flag before rebuilding. The theme is applied and ThemeManager reloaded
            // before initViews, so the new views use the new colors.
            resetThemeOnResume = false;
            applyTheme();
            ThemeManager.getInstance().reload(this);
            initViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate and onRestoreInstanceState read.
        outState.putBoolean("resetThemeWhenResume", resetThemeOnResume);
    }

    public void onSendDebugInformationClicked(View view) {
        // DebugInfoClickListener handles the dialog's buttons and acts only on the positive one.
        DialogHelper.showMessageWithListener(this, "除錯資訊包含Mo PTT運行時所產生的日誌訊息，但不會包含您的密碼。確定要繼續傳送嗎？", "傳送除錯資訊",
                3, new DebugInfoClickListener(this));
    }

    public void onServiceServerClicked(View view) {
    }

    public void onSimErrorReportClicked(View view) {
        // Opens the error report dialog with a new test exception to exercise the reporting flow.
        ErrorReportDialog.showReport(this, new Exception("Test"), getSessionState(), null);
    }

    public void onTalkServerClicked(View view) {
    }
}
