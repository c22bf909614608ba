/*
 * Shows chat settings from the ChatSettings singleton and writes each change back as soon as the
 * user makes it, through a checkbox and two spinners. In mode 1 it also shows a password-change
 * section. That flow runs from showChpwdDialog to ChpwdConfirmListener, which checks the input,
 * then to changePassword, which calls ChatApi with a ChpwdChangeCallback. That callback ends in a
 * success message or in a failure message whose action reopens the dialog with the fields filled
 * in. onCreate must set settings, mode and username before initViews runs, because initViews reads
 * all three.
 */
package mong.moptt.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import mong.moptt.MoPttActivity;
import mong.moptt.R;
import mong.moptt.core.DialogBuilderFactory;
import mong.moptt.core.DialogHelper;
import mong.moptt.core.ViewRef;
import mong.moptt.view.DialogUtils;

public class ChatSettingsActivity extends MoPttActivity {

	ChatSettings settings;

	int mode;
	String username;

	CheckedTextView webSocketCheck;
	Spinner historySpinner;
	Spinner inactivitySpinner;
	View chpwdContainer;

	/**
	 * Each spinner position maps to the value at the same index. historySizeToIndex and
	 * indexToHistorySize convert both ways, and an unknown value falls back to index 0 (100).
	 */
	int[] historySizes = new int[] { 100, 500, 1000 };
	/**
	 * Unknown values fall back to index 3 (10 minutes). For example, a stored value of 15 matches
	 * nothing, so the spinner shows position 3.
	 */
	int[] inactivityMinutes = new int[] { 0, 1, 5, 10, 30 };

	// support functions
	private void initViews() {
		setContentView(R.layout.chat_settings_activity);

		chpwdContainer = findViewById(R.id.containerChpwd);
		// The change-password section is visible only when the launch mode is 1; any other mode
		// hides it without reserving space.
		chpwdContainer.setVisibility(mode == 1 ? View.VISIBLE
				: View.GONE);

		webSocketCheck = (CheckedTextView) findViewById(R.id.use_web_socket);
		webSocketCheck.setChecked(settings.isWebSocketEnabled());
		webSocketCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CheckedTextView does not flip its state on click by itself, so the state is
				// toggled here first and the new checked state is then stored. The message tells
				// the user to re-enter the chat room for the change to apply.
				webSocketCheck.toggle();
				settings.setWebSocketEnabled(webSocketCheck.isChecked());
				DialogHelper.showMessage(ChatSettingsActivity.this,
						"請重新進入聊天室以套用新設定", "啊哈！", 1);
			}
		});

		historySpinner = (Spinner) findViewById(R.id.max_history_messages);
		// The stored value is applied before the listener is attached, so it selects the matching
		// position.
		historySpinner.setSelection(historySizeToIndex(settings.getMaxHistoryMessages()));
		historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				settings.setMaxHistoryMessages(indexToHistorySize(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		inactivitySpinner = (Spinner) findViewById(R.id.disconnect_after_inactivity);
		inactivitySpinner.setSelection(minutesToIndex(settings.getDisconnectAfterInactivity()));
		inactivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				settings.setDisconnectAfterInactivity(indexToMinutes(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	// support function
	private int indexToMinutes(int i) {
		if (i < 0 || i >= inactivityMinutes.length) {
			// A position outside 0 to 4 is treated as index 3, so it stores 10 minutes.
			return inactivityMinutes[3];
		} else {
			return inactivityMinutes[i];
		}
	}

	// support function
	private int minutesToIndex(int minutes) {
		for (int i = 0; i < inactivityMinutes.length; i++) {
			if (inactivityMinutes[i] == minutes) {
				return i;
			}
		}

		// A value with no match, such as 15, maps to index 3.
		return 3;
	}

	// support function
	private int indexToHistorySize(int i) {

		if (i < 0 || i >= historySizes.length) {
			// A position outside 0 to 2 stores 100 messages.
			return historySizes[0];
		} else {
			return historySizes[i];
		}
	}

	// support function
	private int historySizeToIndex(int size) {
		for (int i = 0; i < historySizes.length; i++) {
			if (historySizes[i] == size) {
				return i;
			}
		}

		// A size with no match, such as 200, selects the first entry (100).
		return 0;
	}

	// implementation specific
	@Override
	public void onBackPressed() {
		// Finishes without setting any result for the caller's startActivityForResult.
		finish();
	}

	// public interfaces
	public static void start(Activity caller, int requestCode, int mode,
			String username) {
		// onCreate reads the "mode" and "username" extras under these same keys, so the names must
		// stay in step.
		Intent i = new Intent(caller, ChatSettingsActivity.class);
		i.putExtra("mode", mode);
		i.putExtra("username", username);
		caller.startActivityForResult(i, requestCode);
	}

	// UI actions
	public void onChpwdClicked(View ignore) {
		this.showChpwdDialog(null, null);
	}

	/**
	 * The progress dialog opened here is dismissed by ChpwdChangeCallback on both success and
	 * failure. The callback keeps both passwords so that a retry after failure can refill the
	 * dialog.
	 */
	void changePassword(String orig, String newPassword) {
		this.showProgressDialog("變更密碼中...");
		String username = this.username;
		String originalPassword = orig;
		String newPassword2 = newPassword;
		ChatApi.changePassword(username, originalPassword, newPassword2,
				new ChpwdChangeCallback(this, originalPassword, newPassword2));
	}

	public void showChpwdDialog(String originalPass, String newPass) {

		// createBuilder fills viewRef with the inflated dialog layout, so dialogView is read only
		// after that call.
		ViewRef<View> viewRef = new ViewRef<View>(null);
		AlertDialog.Builder builder = DialogBuilderFactory.getInstance().createBuilder(this,
				R.layout.chat_chpwd_dialog, viewRef);

		View dialogView = viewRef.view;
		final EditText origText = (EditText) dialogView
				.findViewById(R.id.origPassword);
		final EditText newText1 = (EditText) dialogView
				.findViewById(R.id.newPassword1);
		final EditText newText2 = (EditText) dialogView
				.findViewById(R.id.newPassword2);

		// A null value leaves the field empty, as on the first open. newPassword2 is never
		// prefilled, so the confirmation must always be typed again.
		if (originalPass != null) {
			origText.setText(originalPass);
		}

		if (newPass != null) {
			newText1.setText(newPass);
		}

		builder.setTitle("設定聊天室密碼");

		builder.setPositiveButton("確定",
				new ChpwdConfirmListener(this, origText, newText1, newText2));

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		AlertDialog dialog = builder.create();
		// Keeps the soft keyboard visible as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();

		DialogUtils.adjustDialog(dialog);
	}

	class ChpwdChangeCallback implements Account.PasswordChangeListener {

		final ChatSettingsActivity activity;
		final String origPassword;
		final String newPassword;

		ChpwdChangeCallback(ChatSettingsActivity activity, String origPassword,
				String newPassword) {
			this.activity = activity;
			this.origPassword = origPassword;
			this.newPassword = newPassword;
		}

		@Override
		public void onSuccess() {
			this.activity.dismissProgressDialog();
			DialogHelper.showMessage(this.activity,
					"密碼變更成功", "啊哈！", 1);
		}

		@Override
		public void onFailure() {
			this.activity.dismissProgressDialog();
			// Tapping the action reopens the dialog with the original and new passwords that were
			// submitted.
			DialogHelper.showMessageWithAction(this.activity,
					"密碼變更失敗，有可能是輸入的舊密碼錯誤或是目前伺服器壞掉了。",
					"唉呀！", 1, new ChpwdFailRetryListener(this));
		}
	}

	class ChpwdFailRetryListener implements DialogInterface.OnClickListener {

		final ChpwdChangeCallback callback;

		ChpwdFailRetryListener(ChpwdChangeCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			this.callback.activity.showChpwdDialog(this.callback.origPassword,
					this.callback.newPassword);
		}

	}

	class ChpwdConfirmListener implements DialogInterface.OnClickListener {

		final ChatSettingsActivity activity;
		final EditText origText;
		final EditText newText1;
		final EditText newText2;

		ChpwdConfirmListener(ChatSettingsActivity activity, EditText origText,
				EditText newText1, EditText newText2) {
			this.activity = activity;
			this.origText = origText;
			this.newText1 = newText1;
			this.newText2 = newText2;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ChpwdConfirmRetryListener retryListener = new ChpwdConfirmRetryListener(
					this);

			// A new password shorter than 4 characters is rejected, and one of exactly 4 passes.
			// Both checks show a message whose action reopens the dialog instead of submitting.
			if (this.newText1.length() < 4) {
				DialogHelper.showMessageWithAction(this.activity,
						"密碼長度需大於4個字元", "唉呀！", 1, retryListener);
				return;
			} else if (!this.newText1.getText().toString()
					.equals(this.newText2.getText().toString())) {
				DialogHelper.showMessageWithAction(this.activity,
						"兩次輸入的新密碼不一致", "唉呀！", 1, retryListener);
				return;
			}

			// Reached only when the length check passes and both new-password fields match.
			this.activity.changePassword(this.origText.getText().toString(),
					this.newText1.getText().toString());
		}
	}

	class ChpwdConfirmRetryListener implements DialogInterface.OnClickListener {

		final ChpwdConfirmListener listener;

		ChpwdConfirmRetryListener(ChpwdConfirmListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			
			// Reads the current text from the closed dialog's fields, so the reopened dialog keeps
			// the old password and the first new password as they were typed.
			this.listener.activity.showChpwdDialog(
					this.listener.origText.getText().toString(),
					this.listener.newText1.getText().toString());
		}
	}

	// implementations of superclass
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window configuration is applied before super.onCreate.
		configureWindow(false);
		super.onCreate(savedInstanceState);
		settings = ChatSettings.getInstance();
		// getExtras() is assumed non-null, which holds when the activity is launched through
		// start().
		this.mode = this.getIntent().getExtras().getInt("mode");
		this.username = this.getIntent().getExtras().getString("username");
		initViews();
	}

}
