/*
 * Shows a one-to-one chat with the user named by the "target" extra and reaches the chat client,
 * its message store and its block relation through a bound MoTalkService. onCreate builds the
 * views, onStart binds the service and registers a receiver for incoming messages and error exits,
 * and onStop releases both. getSession() dereferences the binder, so session calls only work after
 * the connection callback has run. Sending shows and stores the message, passes it to the client
 * and starts a 30 second timer that marks it failed unless the acknowledgement cancels the timer
 * and swaps in the acknowledged copy.
 */
package mong.moptt.chat;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.ansi.PairCallback;
import app.imgur.PhotoLoader;

import mong.moptt.MoPttActivity;
import mong.moptt.R;

public class TalkActivity extends MoPttActivity implements TalkView.Callback {
	private String target;
	MoTalkService.LocalBinder serviceBinder;
	MoTalkService.MoTalkReceiver serviceListener;
	ServiceConnection serviceConnection;
	private Button sendButton;
	private EditText messageInput;
	private TalkView talkView;
	private TextView titleView;
	private View menuButton;
	/**
	 * Set in onPause and cleared in onResume, so onMessageReceived skips marking messages read
	 * while the screen is not in front.
	 */
	private boolean paused3;
	/**
	 * Created in onCreate on the main thread; it holds the pending send-timeout runnables that
	 * onSendAcknowledged removes.
	 */
	private Handler handler2 = null;

	/**
	 * Static accessors that the anonymous listener classes below use to reach the private fields.
	 */
	static Button getSendButton(TalkActivity talkActivity) {
		return talkActivity.sendButton;
	}

	static String getTarget2(TalkActivity talkActivity) {
		return talkActivity.target;
	}

	static TalkView getTalkView(TalkActivity talkActivity) {
		return talkActivity.talkView;
	}

	static EditText getMessageInput(TalkActivity talkActivity) {
		return talkActivity.messageInput;
	}

	/**
	 * The "target" extra is read back in onCreate, so the activity must be started with this
	 * intent or with one carrying the same extra.
	 */
	public static Intent createIntent(Context context, String username) {
		Intent intent = new Intent(context, TalkActivity.class);
		intent.putExtra("target", username);
		return intent;
	}

	private void onErrorDialogDismissed(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * The session is closed before the dialog appears, and the dialog's button finishes the
	 * activity; if showing the dialog throws, the exception is dropped and the session stays
	 * closed.
	 */
	private void showErrorDialog(String message) {
		getSession().close();

		try {
			final TalkActivity activity = this;

			DialogHelper.showMessageWithListener(this, message, "唉呀！", 1, (dialog, which) -> activity.onErrorDialogDismissed(dialog, which));

		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Runs on handler2 when 30 seconds pass without an acknowledgement: it clears the waiting
	 * flag, sets the failure flag, saves that status to the store and redraws the list.
	 */
	private void onSendFailed(ChatMessage message, MessageStore store) {
		AppLog.assertion("TalkActivity", "Message sent failed: " + message.toString());
		message.waitAck = false;
		message.sendFail = true;
		store.updateMessageStatus(message);
		talkView.refresh();
	}

	/**
	 * Removing the timeout first stops onSendFailed from later marking a message that did arrive;
	 * the pending copy is then deleted from the store and replaced in the view by the acknowledged
	 * one.
	 */
	private void onSendAcknowledged(Runnable timeoutCallback, ChatMessage message, String target, ChatMessage cookie) {
		handler2.removeCallbacks(timeoutCallback);
		getSession().getStore().deleteMessage(message);
		talkView.replaceMessage(message, cookie);
	}

	/**
	 * Throws NullPointerException while serviceBinder is null, that is, before the service
	 * connects or after it disconnects.
	 */
	MoTalkClient getSession() {
		return serviceBinder.getClient();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The superclass goes first, then the talk view's own message menu, and only unhandled items
	 * reach the cases below; a non-null context message selects the message items, otherwise the
	 * block/unblock items built in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = super.onContextItemSelected(item);
		ChatMessage message = talkView.getContextMessage();

		if (!handled) {
			handled = talkView.onMessageMenuItemSelected(item);
		}

		if (!handled) {
			if (message != null) {
				if (item.getItemId() == 3841) {
					getSession().getStore().deleteMessage(message);
					talkView.removeMessage(message);
					return true;
				} else if (item.getItemId() == 3842) {
					getSession().getStore().deleteMessage(message);
					talkView.removeMessage(message);
					ChatMessage newMessage = ChatMessage.create();
					newMessage.fromSelf = true;
					newMessage.message = message.message;
					newMessage.target = message.target;
					sendMessage(newMessage);
					return true;
				}
			} else {
				// Ids 0 and 1 match the block and unblock entries added in onCreateContextMenu;
				// after the async relation change, updateInputState re-reads the relation to
				// enable or lock the input.
				if (item.getItemId() == 0) {
					getSession().getRelation().addAsync(target, new Runnable() {
						public void run() {
							updateInputState();
						}
					});
					return true;
				} else if (item.getItemId() == 1) {
					getSession().getRelation().removeAsync(target, new Runnable() {
						public void run() {
							updateInputState();
						}
					});
					return true;
				}
			}
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		setAutoLoginEnabled(false);
		setGestureEnabled(false);
		getWindow().setFormat(1);

		super.onCreate(bundle);
		handler2 = new Handler();
		Bundle extras = getIntent().getExtras();

		setContentView(R.layout.activity_talk);
		talkView = findViewById(R.id.talkView);
		talkView.setCallback(this);
		// getExtras() is null when the intent carries no extras, so this line needs the intent
		// from createIntent.
		target = extras.getString("target");
		sendButton = findViewById(R.id.sendButton);
		titleView = findViewById(R.id.motalkTitle);
		messageInput = findViewById(R.id.messageInput);
		messageInput.setEnabled(false);
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				getSendButton(TalkActivity.this).setEnabled(getMessageInput(TalkActivity.this).getText().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});

		talkView.setStackFromBottom(true);
		ChatUserInfo userInfo = new ChatUserInfo();
		userInfo.name = target;
		// The target's photo starts from PhotoLoader's URL and is replaced in onStart if the
		// profile photo request answers with a different one.
		userInfo.id = PhotoLoader.getInstance().getPhotoUrl(target);
		talkView.setTarget(userInfo);
		titleView.setText(target);
		messageInput.setEnabled(true);
		sendButton.setEnabled(messageInput.getText().length() > 0);
		menuButton = findViewById(R.id.toolMenuImage);
		menuButton.setOnClickListener(this::onMenuClicked);
		registerForContextMenu(menuButton);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		// Items are added only when nothing else has filled the menu and only for the tool menu
		// button; it offers block (id 0) when the target is not in the relation, otherwise unblock
		// (id 1).
		if (menu.size() == 0 && view == menuButton) {
			if (!getSession().getRelation().contains(target)) {
				menu.add(0, 0, 0, "封鎖");
			} else {
				menu.add(0, 1, 0, "解除封鎖");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onMenuClicked(View view) {
		openContextMenu(menuButton);
	}

	@Override
	protected void onPause() {
		paused3 = true;
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		paused3 = false;
		super.onResume();
	}

	/**
	 * Empty text is ignored, and text over 1000 characters is refused with a dialog while staying
	 * in the box; exactly 1000 characters are still sent. The input is cleared only once the text
	 * is accepted.
	 */
	public void onSendClicked(View view) {
		String message = messageInput.getText().toString();

		if (message.length() == 0) {
			return;
		}

		if (message.length() > 1000) {
			DialogHelper.showMessage(this, "發送文字不可超過1000個字元", "唉呀！", 1);
			return;
		}

		messageInput.setText("");
		ChatMessage chatMessage = ChatMessage.create();
		chatMessage.target = target;
		chatMessage.message = message;
		chatMessage.fromSelf = true;
		sendMessage(chatMessage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The binder is created again on every onStart because onStop unbinds the previous one.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				serviceBinder = (MoTalkService.LocalBinder) iBinder;
				// Opening the conversation marks it read, and the badge is updated once that
				// finishes.
				serviceBinder.getClient().markRead(getTarget2(TalkActivity.this), new Runnable() {
					public void run() {
						serviceBinder.getService().updateBadge();
					}
				});

				// Cleared again in onStop, so the binder names this target only while the screen
				// is started.
				serviceBinder.username = getTarget2(TalkActivity.this);
				updateInputState();
				ChatUserInfo userInfo = new ChatUserInfo();
				userInfo.name = serviceBinder.getClient().getUsername();
				// The id returned now is used at once; the callback later replaces it and redraws
				// only when the answered URL differs from the current one.
				userInfo.id = PhotoLoader.getInstance()
						.requestProfilePhoto(serviceBinder.getClient(), serviceBinder.getClient().getUsername(), new PairCallback<Object, String>() {
							public void accept(Object talkActivity, String s) {
								updateOwnerPhoto(talkActivity, s);
							}

							public void updateOwnerPhoto(Object talkActivity, String photoUrl) {
								if (!photoUrl.equals(getTalkView(TalkActivity.this).getOwner().id)) {
									getTalkView(TalkActivity.this).getOwner().id = photoUrl;
									getTalkView(TalkActivity.this).refresh();
								}
							}
						});
				getTalkView(TalkActivity.this).setOwner(userInfo);
				PhotoLoader.getInstance()
						.requestProfilePhoto(serviceBinder.getClient(), getTalkView(TalkActivity.this).getTarget().name, new PairCallback<Object, String>() {
							public void accept(Object talkActivity, String s) {
								updateTargetPhoto(talkActivity, s);
							}

							public void updateTargetPhoto(Object talkActivity, String photoUrl) {
								if (!photoUrl.equals(getTalkView(TalkActivity.this).getTarget().id)) {
									getTalkView(TalkActivity.this).getTarget().id = photoUrl;
									getTalkView(TalkActivity.this).refresh();
								}
							}
						});
				getTalkView(TalkActivity.this).setMessageStore(serviceBinder.getClient().getStore());
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				serviceBinder = null;
			}
		};

		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(new Intent(this, MoTalkService.class), serviceConnection, BIND_AUTO_CREATE);
		// Received messages go to onMessageReceived and error exits go to onServiceExit; onStop
		// unregisters this receiver.
		serviceListener = MoTalkService.MoTalkReceiver
				.register(this, new String[] { "com.mottx.motalk.action.on.message.received", "com.mottx.motalk.action.on.error.exit" }, new MoTalkService.MoTalkReceiver() {
					@Override
					public void onErrorExit(String errorMessage) {
						TalkActivity.this.onServiceExit(errorMessage);
					}

					@Override
					public void onMessage(ChatMessage message) {
						TalkActivity.this.onMessageReceived(message);
					}
				});
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with this target as its tag and id 0.
		notificationManager.cancel(target, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The binder may be null if the service never connected or has since disconnected, hence
		// the check before clearing the name.
		if (serviceBinder != null) {
			serviceBinder.username = null;
		}
		unregisterReceiver(this.serviceListener);
		unbindService(this.serviceConnection);
	}

	/**
	 * The dialog work is posted with runOnUiThread because showErrorDialog closes the session and
	 * shows UI.
	 */
	public void onServiceExit(String errorMessage) {
		final TalkActivity activity = this;

		runOnUiThread(() -> activity.showErrorDialog(errorMessage));
	}

	public void onMessageReceived(ChatMessage message) {
		// Messages for other conversations are ignored here.
		if (message.target.equals(target)) {
			talkView.addMessage(message);

			if (!paused3) {
				// as when the conversation opens, the badge follows once it is read
				serviceBinder.getClient().markRead(target, () -> serviceBinder.getService().updateBadge());
			}
		}
	}

	/**
	 * The timeout is posted before the message is handed to the client: if the acknowledgement
	 * arrived before postDelayed ran, removeCallbacks would find nothing and the message would
	 * still be marked failed 30 seconds later.
	 */
	void sendMessage(ChatMessage message) {
		final MessageStore store = getSession().getStore();
		final TalkActivity activity = this;
		Runnable callback = () -> activity.onSendFailed(message, store);

		// Marks the message as failed when no acknowledgement arrives within 30 seconds
		handler2.postDelayed(callback, 30000L);
		talkView.addMessage(message);
		// Saving before sending lets both onSendFailed (status update) and onSendAcknowledged
		// (delete) find the stored copy.
		getSession().getStore().saveMessage(message);
		getSession().sendMessage(target, message.message, (String s, ChatMessage ack) -> activity.onSendAcknowledged(callback, message, s, ack));
		getAnalytics().logEvent("send_message", (Bundle) null);
	}

	/**
	 * A null relation counts as not blocked. Send is enabled only while the input holds text, and
	 * the text watcher keeps it in step as text is typed.
	 */
	void updateInputState() {
		if (getSession().getRelation() != null && getSession().getRelation().contains(target)) {
			// Blocking clears any typed draft as well as disabling the controls.
			messageInput.setText("");
			messageInput.setHint("使用者已被封鎖");
			messageInput.setEnabled(false);
			sendButton.setEnabled(false);
		} else {
			messageInput.setEnabled(true);
			messageInput.setHint("");
			sendButton.setEnabled(messageInput.getText().length() > 0);
		}
	}
}
