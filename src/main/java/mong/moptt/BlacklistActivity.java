/*
 * Shows the user's blacklist as editable text and lets them save it. onCreate loads the current
 * list; unless the session state is 5, it first syncs with the server behind a progress dialog and
 * fills the editor when loadBlacklist is called back. originalText keeps the text as loaded, so
 * onBackPressed can tell whether anything changed and offer to save. Saving rebuilds the list's
 * users from the edited text and persists it.
 */
package mong.moptt;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.ansi.DialogHelper;

import mong.moptt.view.AppBar;

public class BlacklistActivity extends MoPttActivity {

	Blacklist blacklist;
	EditText blacklistEdit;
	/**
	 * Text as last loaded into the editor; compared with the editor on back to spot unsaved edits.
	 */
	String originalText;
	
	/**
	 * Sync callback; closes the progress dialog that onCreate opened before syncing.
	 */
	private void loadBlacklist() {
		dismissProgress();
		originalText = blacklist.toText();
		blacklistEdit.setText(originalText);
	}
	private void saveBlacklist() {
		blacklist.replaceUsers(blacklistEdit.getText().toString());
		blacklist.save();
	}
	
	@Override
	protected boolean setupMenuPopup(AppBar bar, View customView) {
		
		bar.addIconButton(0, R.drawable.ic_action_accept_default, "儲存");
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Prompts when the list reports unsaved changes or the text differs from the loaded
		// snapshot.
		if(blacklist != null && (blacklist.isDirty() || !blacklistEdit.getText().toString().equals(originalText))) {
			DialogHelper.showMessageWithListener(this, "要儲存黑名單嗎", "唉呀！", 12,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any other button discards the edits, but the activity still
							// finishes.
							if(which == DialogInterface.BUTTON_POSITIVE) {
								saveBlacklist();
							}
							finish();
						}
					});
			return;
		}
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
		blacklistEdit = (EditText)findViewById(R.id.blacklistEdit);

		blacklist = Blacklist.loadCurrent(false);
		// In state 5 no server sync runs; the locally loaded list is shown at once.
		if(getSessionState().getState() == 5) {
			originalText = blacklist.toText();
			blacklistEdit.setText(originalText);
			return;
		}
		
		showSimpleProgress("同步中，請稍候...");
		blacklist.syncWithServer(() -> loadBlacklist());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick2(View menuItem, int index) {
		// Index 0 is the only button, the icon added in setupMenuPopup.
		if(index == 0) {
			saveBlacklist();
			finish();	
		}
	}
}
