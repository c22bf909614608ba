/*
 * Shows a list of talk entries backed by a TalkEntryAdapter and filled from a MessageStore. A tap
 * goes to the Listener's onTalkSelected. A long press opens a context menu with one delete item,
 * and the host passes that selection back through deleteTalkFromMenu, which asks for confirmation
 * before removing the entry and telling the listener. contextEntry carries the long-pressed entry
 * from menu creation to menu selection. reloadTalks and onMessageChanged do nothing until
 * setMessageStore has supplied a store.
 */
package mong.moptt.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ansi.DialogHelper;

public class TalkListView extends ListView implements AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener {
	//UI
	TalkEntryAdapter adapter;

	//Data
	MessageStore messageStore;

	//Context
	TalkEntry contextEntry = null;

	//States
	boolean touching;

	//Callback
	Listener callback;

	public static interface Listener {
		void onTalkSelected(TalkEntry talk);
		void onTalkDeleted(TalkEntry talk);
	}

	public TalkListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TalkListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		adapter = new TalkEntryAdapter(getContext());
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
	}

	public boolean deleteTalkFromMenu(MenuItem item) {
		if (contextEntry == null) {
			return false;
		}
		// The entry is copied and the field cleared first, so a second call for the same menu
		// returns false instead of acting again.
		final TalkEntry entry = contextEntry;
		contextEntry = null;

		// Id 0 matches the only item added in onCreateContextMenu.
		if (item.getItemId() == 0 /* Delete Talk */) {
			DialogHelper.showMessageWithListener(getContext(),
					"確定要刪除與" + entry.name + "的所有對話",  "哎唷！", 3, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// -1 is DialogInterface.BUTTON_POSITIVE; any other button leaves the
							// list unchanged.
							if (i == -1) {
								// The entry is removed from the adapter's list directly rather
								// than reloaded from the store, so the row disappears before the
								// listener is told.
								adapter.items.remove(entry);
								adapter.notifyDataSetChanged();
								callback.onTalkDeleted(entry);
							}
						}
					});
			return true;
		}
		return false;
	}

	/**
	 * The changed message is not inspected; any change rebuilds the whole list from the store.
	 */
	public void onMessageChanged(ChatMessage message) {
		if (messageStore == null) {
			return;
		}
		reloadTalks();
	}

	public void reloadTalks() {
		if (messageStore == null) {
			return;
		}
		adapter.setItems(messageStore.getTalkEntries());
	}

	public TalkEntry getContextEntry() {
		return contextEntry;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		// The position from AdapterContextMenuInfo indexes straight into the adapter, which is
		// this list's own adapter.
		contextEntry = (TalkEntry) adapter.getItem(info.position);
		contextMenu.setHeaderTitle(contextEntry.name);
		contextMenu.add(0, 0, 0, "刪除對話");
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l) {
		TalkEntry entry = (TalkEntry) adapter.getItem(i);
		if (callback != null) {
			callback.onTalkSelected(entry);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			touching = true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP){
			touching = false;
		}
		return super.onTouchEvent(event);
	}

	public void setCallback(Listener callback) {
		this.callback = callback;
	}

	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
		// Unlike reloadTalks there is no null check, so the store passed here must be non-null.
		adapter.setItems(messageStore.getTalkEntries());
	}
}
