/*
 * Shows the list of conversations and entry points to search, new messages and settings. onCreate
 * starts MoTalkService with the login session from the intent, so it keeps running apart from this
 * screen. onStart binds the service, connects the client, hands its store to TalkListView,
 * prefetches photos and fetches unread counts, then registers a receiver that forwards new
 * messages to the list and status, error and system messages to a banner. onStop unbinds and
 * unregisters. A search box shown from the app bar filters the list's adapter as the user types.
 */
package mong.moptt.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.imgur.PhotoLoader;

import mong.moptt.MoPttActivity;
import mong.moptt.OneShotStore;
import mong.moptt.R;
import mong.moptt.view.AppBar;

public class TalkListActivity extends MoPttActivity implements TalkListView.Listener {
	private TalkListView talkListView;
	private ServiceConnection serviceConnection;
	private MoTalkService.LocalBinder serviceBinder;
	MoTalkService.MoTalkReceiver serviceListener;
	TextView errorText;
	View errorBanner;
	EditText searchInput;
	/**
	 * Toggled by setSearchVisible; the text watcher filters only while this is true.
	 */
	boolean searchVisible;
	private boolean connectionNotified = false;

	static TalkListView getTalkListView(TalkListActivity activity) {
		return activity.talkListView;
	}

	static MoTalkService.LocalBinder getServiceBinder(TalkListActivity activity) {
		return activity.serviceBinder;
	}

	static void setServiceBinder(TalkListActivity talkListActivity, MoTalkService.LocalBinder localBinder) {
		talkListActivity.serviceBinder = localBinder;
	}

	@Override
	protected boolean setupMenuPopup(AppBar appBar, View buttonView) {
		appBar.addIconButton(0, R.drawable.ic_search_white_24dp, "搜尋");
		appBar.addIconButton(1, R.drawable.ic_add_white_24dp, "傳送訊息");
		appBar.addMenuItem(2, "設定");
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touching outside the focused search box hides the keyboard
		if (event.getAction() == 0 && searchInput.isFocused()) {
			Rect rect = new Rect();
			searchInput.getGlobalVisibleRect(rect);
			if (!rect.contains((int)event.getRawX(), (int)event.getRawY())) {
				searchInput.clearFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The list's adapter must implement Filterable or the cast throws.
	 */
	void filterTalkList() {
		String query = searchInput.getText().toString();
		((Filterable) talkListView.getAdapter()).getFilter().filter(query);
	}

	boolean isSearchVisible() {
		return searchVisible;
	}

	void hideErrorBanner() {
		errorBanner.setVisibility(8);
	}

	void setupSearchInput() {
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int code, KeyEvent keyEvent) {
				// Only the key-up of Enter is consumed and hides the keyboard; its key-down and
				// every other key go on to the default handling.
				if (code == KeyEvent.KEYCODE_ENTER) {
					if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
						return false;
					}

					InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

					if (inputManager.isActive()) {
						inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
					}

					return true;
				}
				return false;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
			}

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int count, int end) {
				if (!isSearchVisible()) {
					return;
				}

				filterTalkList();
			}
		});
	}

	void onClientStatusChanged(int status) {
		// Statuses 3 and 4 and everything else only recolour the banner; status 2 also schedules
		// the banner to hide 2000 ms later.
		if (status == 3 || status == 4) {
			errorBanner.setBackgroundColor(-16744193);
		} else if (status == 2) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					errorBanner.setVisibility(8);
				}
			}, 2000);
			errorBanner.setBackgroundColor(-16654591);
		} else {
			errorBanner.setBackgroundColor(-65536);
		}
	}

	public void onMessageReceived(ChatMessage message) {
		talkListView.onMessageChanged(message);
	}

	void setSearchVisible(boolean isVisible) {
		// The text is cleared while searchVisible is still true, so the watcher reruns the filter
		// with an empty query before the box is hidden.
		if (!isVisible) {
			searchInput.setText("");
		}
		searchVisible = isVisible;
		searchInput.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		searchInput.requestFocus();
		ShowKeyboard(searchInput);
	}

	@Override
	public void onBackPressed() {
		// With the search box open, back only closes it.
		if (isSearchVisible()) {
			setSearchVisible(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = super.onContextItemSelected(item);

		if (handled) {
			return handled;
		} else {
			// Items the base class leaves unhandled go to the list, which handles its delete
			// entry.
			return talkListView.deleteTalkFromMenu(item);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		setAutoLoginEnabled(false);
		getWindow().setFormat(1);

		super.onCreate(bundle);
		setContentView(R.layout.activity_talklist);
		DataBindingUtil.bind(getContentView());

		talkListView = (TalkListView) findViewById(R.id.talkListView);
		talkListView.setCallback(this);
		errorBanner = findViewById(R.id.errorBanner);
		errorText = findViewById(R.id.errorText);
		searchInput = findViewById(R.id.searchInput);
		setupSearchInput();
		hideErrorBanner();
		// The session passed in the "session" extra is handed to the service when starting it;
		// starting, not only binding, keeps the service alive after onStop unbinds.
		Intent service = MoTalkService.createSessionIntent(this, (ChatClientBase.LoginSession)getIntent().getSerializableExtra("session"));
		startService(service);
		checkPlayServices(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once the dialog button has marked "motalkIntroduce", the introduction is skipped; until
		// then it shows on every resume.
		if (OneShotStore.getInstance().hasShot("motalkIntroduce")) {
			return;
		}

		DialogHelper.showMessageWithListener(
			this,
			"個人訊息功能非PTT水球功能，此功能在提供您與其他使用Mo PTT的鄉民一個便利的傳訊機制。若您想傳送訊息的對象沒有使用Mo PTT，你可能無法搜尋到該用戶或者他將無法收到您的訊息。",
			"關於個人訊息",
			1,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					OneShotStore.getInstance().markShot("motalkIntroduce");
				}
			});
	}

	@Override
	protected void onStart() {
		super.onStart();
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				AppLog.info("PrivateChatListActivity", "onServiceConnected");
				setServiceBinder(TalkListActivity.this, (MoTalkService.LocalBinder) iBinder);
				// The client is connected before the store is attached and unread messages are
				// fetched, which all go through the same binder.
				getServiceBinder(TalkListActivity.this).connect();
				getTalkListView(TalkListActivity.this).setMessageStore(getServiceBinder(TalkListActivity.this).getClient().getStore());
				PhotoLoader.getInstance().prefetchPhotos(getServiceBinder(TalkListActivity.this).getClient());
				getServiceBinder(TalkListActivity.this).getClient().fetchUnread();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				AppLog.info("PrivateChatListActivity", "onServiceDisconnected");
				setServiceBinder(TalkListActivity.this, (MoTalkService.LocalBinder)null);
			}
		};

		bindService(new Intent(this, MoTalkService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);

		// Fatal errors, client errors and system messages all end up in the same banner; status
		// changes only recolour it.
		serviceListener = MoTalkService.MoTalkReceiver.register(
				this,
				new String[] {
					"com.mottx.motalk.action.on.message.received",
					"com.mottx.motalk.action.on.system.message.received",
					"com.mottx.motalk.action.on.error.exit",
					"com.mottx.motalk.action.on.error",
					"com.mottx.motalk.action.on.client.status.changed"
				}, new MoTalkService.MoTalkReceiver() {
					@Override
					public void onStatusChanged(int state) {
						TalkListActivity.this.onClientStatusChanged(state);
					}

					@Override
					public void onClientError(String message) {
						TalkListActivity.this.showErrorBanner(message);
					}

					@Override
					public void onErrorExit(String message) {
						TalkListActivity.this.showErrorBanner(message);
					}

					@Override
					public void onMessage(ChatMessage message) {
						TalkListActivity.this.onMessageReceived(message);
					}

					@Override
					public void onSystemMessage(String message) {
						TalkListActivity.this.showErrorBanner(message);
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(serviceListener);
		unbindService(serviceConnection);
	}

	/**
	 * The banner stays visible until a status 2 update hides it.
	 */
	void showErrorBanner(String message) {
		errorBanner.setVisibility(View.VISIBLE);
		errorText.setText(message);
	}

	@Override
	public void onTalkSelected(TalkEntry talkEntry) {
		// The unread count is zeroed locally before TalkActivity opens and marks the conversation
		// read on the service.
		talkEntry.unreadCount = 0;
		startActivity(TalkActivity.createIntent(this, talkEntry.name));
	}

	@Override
	public void onItemClick2(View view, int buttonId) {
		// Button ids match those added in setupMenuPopup: 0 toggles search, 1 opens user search, 2
		// opens settings.
		if (buttonId == 0) {
			setSearchVisible(!isSearchVisible());
		} else if (buttonId == 1) {
			startActivity(new Intent(this, UserSearchActivity.class));
		} else if (buttonId == 2) {
			startActivity(new Intent(this, TalkSettingsActivity.class));
		}
	}

	@Override
	public void onTalkDeleted(TalkEntry talkEntry) {
		// Needs a bound service; serviceBinder is null before connection or after a disconnect.
		serviceBinder.getClient().removeMessages(talkEntry.name, false);
	}
}
