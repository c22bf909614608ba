/*
 * Settings screen with one checkable option for message notifications and a link to the blocklist
 * screen. The check state is read from app preferences when the screen is built and written back
 * on every tap. Each time the screen stops, a push-registration job is queued so the registration
 * follows the current topic settings.
 */
package mong.moptt.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import mong.moptt.App;
import mong.moptt.AppSettings;
import mong.moptt.MoPttActivity;
import mong.moptt.NotificationTopic;
import mong.moptt.PushRegistrationAction;
import mong.moptt.PushRegistrationWorker;
import mong.moptt.R;
import mong.moptt.SettingsExtKt;

public class TalkSettingsActivity extends MoPttActivity {
	AppSettings userSettings;

	CheckedTextView messageCheck;

	private void setupUi() {
		setContentView(R.layout.activity_talk_settings);
		messageCheck = (CheckedTextView) findViewById(R.id.messageCheck);
		messageCheck.setChecked(SettingsExtKt.isTopicEnabled(App.getInstance().getPreferences(), NotificationTopic.Message));
		messageCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A CheckedTextView does not toggle itself on click, so it is toggled here before
				// its new state is saved.
				messageCheck.toggle();
				SettingsExtKt.setTopicEnabled(userSettings, NotificationTopic.Message, messageCheck.isChecked());
			}
		});
	}

	/**
	 * Public, with a single View argument, which is the shape an android:onClick layout attribute
	 * calls.
	 */
	public void OnBlocklistClicked(View sender) {
		Intent intent = new Intent(this, TalkBlocklistActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setAutoLoginEnabled(false);
		super.onCreate(savedInstanceState);

		userSettings = App.getInstance().getPreferences();
		setupUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Queued on every stop, whether or not the setting was changed.
		PushRegistrationWorker.enqueueWork(this, PushRegistrationAction.Register, null);
	}
}
