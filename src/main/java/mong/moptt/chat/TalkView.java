/*
 * A chat transcript list that shows one conversation between an owner and a target, fed from a
 * MessageStore and live calls to addMessage, removeMessage and replaceMessage. MessageAdapter
 * keeps messages newest first and reads them back reversed, so the oldest row is at the top and
 * new messages land at the bottom. Scrolling near the top pages older history in through
 * loadOlderMessages, keyed on the oldest loaded message's id. setTarget (and setOwner, used when
 * rows are drawn) must come before setMessageStore, because loading at once reads target.name.
 */
package mong.moptt.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ansi.CommonUtils;

import app.imgur.PhotoLoader;

import java.util.ArrayList;
import java.util.List;

import mong.moptt.R;

public class TalkView extends ListView implements AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener, AbsListView.OnScrollListener {
	//UI
	MessageAdapter adapter;

	//Data
	MessageStore messageStore;
	ChatUserInfo target;
	ChatUserInfo owner;

	//States
	boolean touching;
	/**
	 * Set once a history query returns nothing, so later scrolls stop querying. Reset only by
	 * setMessageStore.
	 */
	boolean noMoreHistory;
	/**
	 * While true, adapter mutations skip notifyDataSetChanged so a batch of inserts triggers one
	 * refresh at the end.
	 */
	boolean suppressNotify = false;

	//Context
	ChatMessage contextMessage = null;

	//Callback
	Callback callback;

	public static interface Callback {

	}

	public TalkView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TalkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The layout editor's preview gets no adapter or listeners.
		if (isInEditMode())
			return;

		adapter = new MessageAdapter(getContext());
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
		setOnScrollListener(this);

		setDividerHeight(0);
		setDivider(null);
	}

	public void addMessage(ChatMessage message) {
		adapter.insertMessage(message);
	}

	/**
	 * Asks the store for up to maxCount messages older than the topmost loaded one (refId stays
	 * null when nothing is loaded yet). It appends them to the oldest end of the adapter in the
	 * order returned, then shifts the scroll position so the row the user was looking at stays on
	 * screen.
	 */
	void loadOlderMessages(int maxCount) {
		if (messageStore == null || noMoreHistory) {
			return;
		}

		//Load before first message
		String refId = null;
		if(adapter.getCount() > 0) {
			ChatMessage message = (ChatMessage) adapter.getItem(0);
			refId = message.id;
		}

		ChatMessage[] messages = messageStore.queryMessages(target.name, refId, maxCount);
		noMoreHistory = messages.length == 0;

		if (!noMoreHistory) {
			suppressNotify = true;
			for (ChatMessage message : messages) {
				adapter.appendMessage(message);
			}
			suppressNotify = false;
			adapter.notifyDataSetChanged();

			// Each loaded message becomes a new row above the old ones, so the visible row moved
			// down by messages.length. With first visible 2, 15 loaded and a top offset of -30,
			// the list is reselected at position 17, still 30 px above the top.
			int position = getFirstVisiblePosition() + messages.length;
			View firstVisible = getChildAt(0);
			int top = firstVisible != null ? firstVisible.getTop() : 0;
			setSelectionFromTop(position, top);
		}
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	static final int MESSAGE_COPY = 0xf00;
	static final int MESSAGE_DELETE = 0xf01;
	static final int MESSAGE_RESEND = 0xf02;

	/**
	 * Each menu is handled at most once because contextMessage is cleared before acting. Only copy
	 * is handled here; delete, resend and any other id return false.
	 */
	public boolean onMessageMenuItemSelected(MenuItem item) {
		if (contextMessage == null) {
			return false;
		}
		final ChatMessage message = contextMessage;
		contextMessage = null;

		if (item.getItemId() == MESSAGE_COPY) {
			CommonUtils.copyToClipboard(message.message);
			return true;
		}
		return false;
	}

	public void removeMessage(ChatMessage message) {
		adapter.deleteMessage(message);
	}

	public void replaceMessage(ChatMessage oldMessage, ChatMessage newMessage) {
		adapter.updateMessage(oldMessage, newMessage);
	}

	public ChatMessage getContextMessage() {
		return contextMessage;
	}

	public ChatUserInfo getOwner() {
		return owner;
	}

	public ChatUserInfo getTarget() {
		return target;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		ChatMessage message = (ChatMessage) adapter.getItem(info.position);
		contextMessage = message;

		contextMenu.setHeaderTitle(message.message);
		contextMenu.add(0, MESSAGE_COPY, 0, "複製訊息");

		// Delete and resend are offered only for messages whose send failed.
		if (message.sendFail) {
			contextMenu.add(0, MESSAGE_DELETE, 0, "刪除訊息");
			contextMenu.add(0, MESSAGE_RESEND, 0, "重新傳送");
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l) {
		ChatMessage message = (ChatMessage) adapter.getItem(i);
		// A tap on a failed message opens the same menu as a long press.
		if (message != null && message.sendFail) {
			showContextMenuForChild(view);
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads when the first visible row is within one screen of the top, fetching two screens'
		// worth. With 8 rows visible and the first at 5, 16 older messages are requested.
		if (firstVisibleItem < visibleItemCount) {
			loadOlderMessages(visibleItemCount * 2);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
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

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Switching stores clears the list and history flag, then loads the newest 20 messages at
	 * once.
	 */
	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
		this.noMoreHistory = false;
		adapter.clearMessages();
		adapter.notifyDataSetChanged();
		loadOlderMessages(20);
	}

	public void setOwner(ChatUserInfo owner) {
		this.owner = owner;
	}

	public void setTarget(ChatUserInfo target) {
		this.target = target;
	}

	class MessageAdapter extends BaseAdapter {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		LayoutInflater inflater;
		/**
		 * Resolved from the theme once, in the constructor, so theme changes after construction
		 * are not picked up.
		 */
		int textColor = 0;
		int selfBubbleColor = 0;
		int otherBubbleColor = 0;
		Drawable defaultAvatar;

		public class ViewHolder {
			public int viewType;
			public TextView nameView;
			public TextView messageView;
			public TextView timeView;
			public TextView failIcon;
			public ImageView avatarView;
		}

		public MessageAdapter(Context context) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//Theme
			TypedValue typedValue = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.moTalkSelfColor, typedValue, true);
			selfBubbleColor = typedValue.data;
			context.getTheme().resolveAttribute(R.attr.moTalkOtherColor, typedValue, true);
			otherBubbleColor = typedValue.data;
			context.getTheme().resolveAttribute(R.attr.moTalkTextColor, typedValue, true);
			textColor = typedValue.data;
			defaultAvatar = getResources().getDrawable(R.drawable.empty_photo);
		}

		/**
		 * Walks past every stored message newer than this one, keeping the list sorted newest
		 * first. With stored times 10:05 and 10:03, a 10:04 message lands at index 1. A message
		 * with the same time as an existing one goes before it, so it is shown below it.
		 */
		public void insertMessage(ChatMessage message) {
			int insertAt = 0;
			while (insertAt < messages.size() && message.time.before(messages.get(insertAt).time)) {
				insertAt++;
			}
			messages.add(insertAt, message);
			if (!suppressNotify)
				notifyDataSetChanged();
		}

		public void appendMessage(ChatMessage message) {
			messages.add(message);
			if (!suppressNotify)
				notifyDataSetChanged();
		}

		public void clearMessages() {
			messages.clear();
		}

		public void deleteMessage(ChatMessage message) {
			messages.remove(message);
			if (!suppressNotify)
				notifyDataSetChanged();
		}

		public void updateMessage(ChatMessage oldMessage, ChatMessage newMessage) {
			// If oldMessage is not in the list nothing is replaced, but a refresh still fires.
			int oldIndex = messages.indexOf(oldMessage);
			if (oldIndex >= 0) {
				messages.set(oldIndex, newMessage);
			}
			if (!suppressNotify)
				notifyDataSetChanged();
		}

		void loadAvatar(ImageView ivAvatar, String url) {
			if (url != null) {
				PhotoLoader.getInstance().displayImage(url, ivAvatar);
			} else {
				PhotoLoader.getInstance().cancelDisplayTask(ivAvatar);
				ivAvatar.setImageDrawable(defaultAvatar);
			}
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int i) {
			// Newest message is stored first, so the list is read in reverse
			return messages.get(messages.size() - i - 1);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getItemViewType(int position) {
			ChatMessage message = (ChatMessage) getItem(position);
			// Type 1 uses the right-hand bubble layout for the owner's messages and type 0 the
			// left-hand one for the target's. This is also the check for whether a recycled row
			// can be reused.
			return message.fromSelf ? 1 : 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = view != null ? (ViewHolder) view.getTag() : null ;
			int viewType = getItemViewType(i);
			// A recycled row is reused only when its layout side matches. Otherwise a fresh row is
			// inflated.
			if ((view == null) || (holder.viewType != viewType)) {
				holder = new ViewHolder();
				int resId = viewType == 0 ? R.layout.message_row_chat_bubble_left : R.layout.message_row_chat_bubble_right;
				view = inflater.inflate(resId, null);
				holder.nameView = (TextView) view.findViewById(R.id.chat_bubble_txt_user_name);
				holder.messageView = (TextView) view.findViewById(R.id.changeFontSizeView);
				holder.timeView = (TextView) view.findViewById(R.id.messageTimeView);
				holder.failIcon = (TextView) view.findViewById(R.id.messageFailView);
				holder.avatarView = (ImageView) view.findViewById(R.id.chat_bubble_image_user);
				holder.viewType = viewType;
				if (holder.messageView != null) {
					holder.messageView.setAutoLinkMask(Linkify.WEB_URLS);
				}
				view.setTag(holder);
				((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			}
			ChatMessage message = (ChatMessage) getItem(i);
			ChatUserInfo userInfo = message.fromSelf ? owner : target;
			holder.nameView.setText(userInfo.name);
			// Resets the avatar first so a recycled row never briefly shows the previous user's
			// picture.
			holder.avatarView.setImageDrawable(defaultAvatar);
			holder.timeView.setText(message.formatTime());
			if (userInfo.id != null) {
				holder.avatarView.setVisibility(View.VISIBLE);
				loadAvatar(holder.avatarView, userInfo.id);
			}
			if (message.fromSelf) {
				// The fail icon and the timestamp are toggled only when the icon's visibility
				// disagrees with sendFail. A failed message shows the icon in place of its time.
				if (message.sendFail && holder.failIcon.getVisibility() != View.VISIBLE) {
					holder.failIcon.setVisibility(View.VISIBLE);
					holder.timeView.setVisibility(View.GONE);
				} else if (!message.sendFail && holder.failIcon.getVisibility() == View.VISIBLE) {
					holder.failIcon.setVisibility(View.GONE);
					holder.timeView.setVisibility(View.VISIBLE);
				}
			}
			holder.messageView.setText(message.message);
			return view;
		}
	}
}
