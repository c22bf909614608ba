/*
 * Edits the chat block list as plain text, one name per line. When the service connects, the list
 * is synced, written into the text box and kept in originalBlocklist. Saving turns the text back
 * into names, applies the difference to the list on a background AsyncTask, then finishes. Leaving
 * with unsaved changes first asks whether to save.
 */
package mong.moptt.chat;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ansi.DialogHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import mong.moptt.MoPttActivity;
import mong.moptt.R;
import mong.moptt.view.AppBar;

public class TalkBlocklistActivity extends MoPttActivity {
	MoTalkService.LocalBinder blocklistBinder;
	EditText blocklistInput;
	ServiceConnection serviceConnection;
	TalkBlockList blocklist;
	/**
	 * The list text from the last sync; onBackPressed and the sync callback compare the box
	 * against it to tell whether the user has edited.
	 */
	String originalBlocklist;

	static void onSaveConfirmed(TalkBlocklistActivity activity) {
		activity.saveBlocklist();
	}

	/**
	 * Each line is trimmed and blank lines are dropped, so "  a \n\nb" becomes [a, b]; repeated
	 * names stay in the list but are added only once because of the contains check.
	 */
	private void saveBlocklist() {
		try {
			final ArrayList<String> names = new ArrayList<String>();
			StringReader stringReader = new StringReader(blocklistInput.getText().toString());

			BufferedReader bufferedReader = new BufferedReader(stringReader);

			while (true) {
				String next = bufferedReader.readLine();

				if (next == null) {
					break;
				}

				if (next.trim().length() > 0) {
					names.add(next.trim());
				}
			}

			showSimpleProgress("儲存中，請稍候...");
			Thread thread = new Thread();

			new AsyncTask() {
				boolean failed;

				// The stored list is made to match the text: with a stored list of {a, b} and text
				// "b\nc", a is removed and c is added, then the list is saved. Any exception sets
				// failed rather than escaping the background thread.
				protected Void saveInBackground(Void... params) {
					try {
						// Remove names no longer listed, then add the new ones
						for (String name : blocklist.getSortedArray()) {
							if (!names.contains(name)) {
								blocklist.remove(name);
							}
						}
						for (String name : names) {
							if (!blocklist.contains(name)) {
								blocklist.add(name);
							}
						}
						blocklist.save();
					} catch (Exception ex) {
						failed = true;
					}
					return null;
				}

				// On failure the progress is dismissed, a toast is shown and the screen stays open
				// for another try; on success the activity simply finishes.
				protected void finishSave(Void result) {
					if (failed) {
						dismissProgress();
						Toast.makeText(TalkBlocklistActivity.this, "儲存失敗", Toast.LENGTH_SHORT).show();
						return;
					}
					finish();
				}

				// The raw AsyncTask overrides only forward to the typed helpers above.
				@Override
				protected Object doInBackground(Object[] params) {
					return saveInBackground((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					finishSave((Void) result);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Exception exception) {
		}
	}

	@Override
	protected boolean setupMenuPopup(AppBar appBar, View toolButton) {
		appBar.addIconButton(0, R.drawable.ic_done_white_24dp, "儲存");
		return true;
	}

	@Override
	public void onBackPressed() {
		// A null blocklist means the service has not connected yet, so there is nothing to save.
		// Otherwise, a box that differs from the synced text asks first: the positive button
		// saves, any other choice finishes without saving.
		if (blocklist != null && !blocklistInput.getText().toString().equals(originalBlocklist)) {
			DialogHelper.showMessageWithListener(
				this,
				"要儲存封鎖名單嗎",
				"唉呀！",
				12,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							onSaveConfirmed(TalkBlocklistActivity.this);
						} else {
							finish();
						}
					}
				});

			return;
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_blocklist);
		blocklistInput = findViewById(R.id.blocklistInput);
		showSimpleProgress("同步中，請稍候...");
	}

	@Override
	protected void onStart() {
		super.onStart();
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				blocklist = (blocklistBinder = (MoTalkService.LocalBinder)iBinder).getClient().getRelation();
				blocklistBinder.getClient().getRelation().syncAsync(new Runnable() {
					public void run() {
						dismissProgress();
						// edited is computed against the previous synced text before
						// originalBlocklist is replaced. On the first sync it is null, so the box
						// is filled; on a later sync, text the user has changed is left as typed.
						boolean edited = originalBlocklist != null
							&& !blocklistInput.getText().toString().equals(originalBlocklist);
						originalBlocklist = blocklist.getListText();
						if (!edited) {
							blocklistInput.setText(originalBlocklist);
						}
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				blocklistBinder = null;
			}
		};
		bindService(new Intent(this, MoTalkService.class), this.serviceConnection, 1);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	@Override
	public void onItemClick2(View view, int tag) {
		if (tag == 0) {
			saveBlocklist();
		}
	}
}
