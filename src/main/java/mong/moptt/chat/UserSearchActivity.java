/*
 * A screen for looking up a chat user by name through the bound MoTalkService, showing the match
 * and offering to open a conversation with them. The service is bound in onStart and unbound in
 * onStop, and talkService stays null until the connection callback runs. search runs the lookup
 * off the main thread, and its result flows through setStatus and showUser, which also records
 * foundUser for onChatClicked.
 */
package mong.moptt.chat;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.imgur.PhotoLoader;

import mong.moptt.MoPttActivity;
import mong.moptt.R;

public class UserSearchActivity extends MoPttActivity {
	ServiceConnection serviceConnection;
	MoTalkService.LocalBinder talkService;

	ChatUserInfo foundUser;

	//UI
	EditText searchInput;
	View resultContainer;
	TextView statusText;
	ImageView avatarImage;
	TextView nameText;

	/**
	 * Relies on foundUser being set, which holds whenever the result panel, and its chat button,
	 * is visible.
	 */
	public void onChatClicked(View sender) {
		Intent intent = TalkActivity.createIntent(this, foundUser.name);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setAutoLoginEnabled(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_search);
		resultContainer = findViewById(R.id.resultContainer);
		statusText = (TextView) findViewById(R.id.statusText);
		searchInput = (EditText) findViewById(R.id.searchInput);
		avatarImage = (ImageView) findViewById(R.id.chat_bubble_image_user);
		nameText = (TextView) findViewById(R.id.nameText);

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Fires on the keyboard's search action or a hardware Enter key-down; key-up and
				// other actions are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						event != null &&
								event.getAction() == KeyEvent.ACTION_DOWN &&
								event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					hideKeyboard(searchInput);
					search();
					return true;
				}
				return false;
			}
		});
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (view == searchInput && !focused) {
					hideKeyboard(searchInput);
				}
			}
		});
		// Focus and the soft keyboard are requested 100 ms after onCreate rather than immediately.
		searchInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchInput.requestFocus();
				ShowKeyboard(searchInput);
			}
		}, 100);

		setStatus(null);
		showUser(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				talkService = (MoTalkService.LocalBinder) iBinder;
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				talkService = null;
			}
		};
		bindService(new Intent(this, MoTalkService.class), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	/**
	 * An empty query, after trimming, does nothing. So does a search made before the service is
	 * connected, with no feedback given.
	 */
	void search() {
		final String query = searchInput.getText().toString().trim();
		if (query.length() == 0) {
			return;
		}

		// The binder is copied to a final local so the background task keeps the instance that was
		// connected when the search started.
		final MoTalkService.LocalBinder service = talkService;
		if (service == null) {
			return;
		}

		setStatus("搜尋中...");
		new AsyncTask<Void, Void, ChatUserInfo>() {
			@Override
			protected ChatUserInfo doInBackground(Void... params) {
				return service.getClient().newTokenRequest().findUser(query);
			}

			@Override
			protected void onPostExecute(ChatUserInfo result) {
				// A null result shows a not-found status and hides the result panel.
				if (result == null) {
					setStatus("找不到用戶");
					showUser(null);
				} else {
					setStatus(null);
					showUser(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void setStatus(String text) {
		if (text == null) {
			statusText.setText("");
		} else {
			statusText.setText(text);
		}
	}

	void showUser(ChatUserInfo user) {
		foundUser = user;
		if (user == null) {
			resultContainer.setVisibility(View.GONE);
		} else {
			resultContainer.setVisibility(View.VISIBLE);
			if (user.id != null) {
				PhotoLoader.getInstance().displayImage(user.id, avatarImage);
			} else {
				PhotoLoader.getInstance().cancelDisplayTask(avatarImage);
				avatarImage.setImageDrawable(getResources().getDrawable(2131230956));
			}
			nameText.setText(user.name);

			// Chat is disabled when the found name matches the logged-in username, ignoring case,
			// so users cannot open a chat with themselves.
			findViewById(R.id.goChatButton).setEnabled(!user.name.equalsIgnoreCase(
					talkService.getClient().getUsername()));
		}
	}
}
