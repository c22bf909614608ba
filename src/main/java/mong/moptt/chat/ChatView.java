/*
 * Shows chat messages as a scrolling list whose rows are built by the inner adapter, with separate
 * row layouts for public text, private text and announcements. ChatView.addMessage wraps the raw
 * fields into a ChatMessage and decides whether old entries may be trimmed. That decision depends
 * on the scroll position and on the touch flag kept by onTouchEvent. setOwner and setUserMap
 * should be called before rows render, because getView reads owner for alignment and
 * private-message wording, and looks up userMap for names, colours and photos. Clicks go to the
 * MessageClickListener, and the long-pressed message is kept for the context menu handler.
 */
package mong.moptt.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mong.moptt.R;
import mong.moptt.chat.ChatMessage.MessageType;
import mong.moptt.image.ImageLoader;

public class ChatView extends ListView implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	/**
	 * Message cap used by the adapter's trimming loop; the adapter constructor sets it to 100, so
	 * a later setMaxMessage call overrides that default.
	 */
	MessageAdapter adapter;
	HashMap<String, ChatUser> userMap;
	int maxMessage;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, so trimming never shifts rows under
	 * the user's finger.
	 */
	boolean touching;
	MessageClickListener callback;
	String owner;
	/**
	 * Message last long-pressed, kept so the menu-selection handler can read it through
	 * getContextMessage.
	 */
	ChatMessage contextMessage = null;

	public ChatView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		adapter = new MessageAdapter(getContext());
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
	}

	public void addMessage(String sender, String target, String message, MessageType type) {
		ChatMessage msg = new ChatMessage();
		msg.sender = sender;
		msg.target = target;
		msg.message = message;
		msg.type = type;

		// Checked before the message is added, so it tells whether the newest row was visible
		// beforehand.
		boolean scroll = getLastVisiblePosition() == getCount() - 1;

		// Old messages are only dropped while the list is at the bottom and not being touched
		adapter.setLimitEnabled(scroll && !touching);
		adapter.addMessage(msg);
		// Restored so any later add through the adapter trims by default.
		adapter.setLimitEnabled(true);
	}

	public ChatMessage getContextMessage() {
		return contextMessage;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * Item ids 0 to 5 identify the actions to whoever handles the selection. Only text and private
	 * text get ids 1 to 5, and ids 1, 2 and 5 are hidden when the owner sent the message.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// ListView passes an AdapterContextMenuInfo for its rows, so the position maps straight to
		// the adapter's list.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		ChatMessage msg = (ChatMessage) adapter.getItem(info.position);
		contextMessage = msg;

		menu.setHeaderTitle(msg.sender + ": " + msg.message);
		menu.add(0, 0, 0, "複製訊息");

		if (msg.type == MessageType.MessageType_Text || msg.type == MessageType.MessageType_PrivateText) {
			if (!msg.isFrom(getOwner())) {
				menu.add(0, 2, 0, "複製使用者ID");
				menu.add(0, 4, 0, "貼上使用者ID");
				menu.add(0, 1, 0, "檢舉使用者");
			} else {
				menu.add(0, 4, 0, "貼上使用者ID");
			}

			menu.add(0, 3, 0, "查詢使用者資訊");

			if (!msg.isFrom(getOwner())) {
				menu.add(0, 5, 0, "喜歡");
			}
		}
	}

	/**
	 * Announcements are not clickable. Every other type reaches the callback only if one was set.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		ChatMessage msg = (ChatMessage) adapter.getItem(pos);
		if (msg.type == MessageType.MessageType_Announcement)
			return;

		if (callback != null)
			callback.onMessageClick(msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touching = false;
		}
		return super.onTouchEvent(event);
	}

	public void setCallback(MessageClickListener callback) {
		this.callback = callback;
	}

	/**
	 * Only lowers or raises the cap for later trims; rows already over the cap are removed on the
	 * next trimming add.
	 */
	public void setMaxMessage(int maxMessage) {
		this.maxMessage = maxMessage;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setUserMap(HashMap<String, ChatUser> userMap) {
		this.userMap = userMap;
	}

	/**
	 * Backs the list with an in-memory ArrayList. The colours are resolved once from the theme
	 * attributes, so a theme change needs a new adapter.
	 */
	class MessageAdapter extends BaseAdapter {
		List<ChatMessage> messages;
		LayoutInflater inflater;
		int unknownColor = 0;
		int maleColor = 0;
		int femaleColor = 0;
		/**
		 * Starts false, so trimming is skipped until ChatView.addMessage first sets it.
		 */
		boolean limitEnabled = false;
		Drawable defaultPicture;

		public MessageAdapter(Context context) {
			messages = new ArrayList<ChatMessage>();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			maxMessage = 100;
			TypedValue value = new TypedValue();

			context.getTheme().resolveAttribute(R.attr.chatUserMaleColor, value, true);
			maleColor = value.data;
			context.getTheme().resolveAttribute(R.attr.chatUserFemaleColor, value, true);
			femaleColor = value.data;
			context.getTheme().resolveAttribute(R.attr.chatUserUnknownColor, value, true);
			unknownColor = value.data;

			defaultPicture = getResources().getDrawable(R.drawable.default_profile_pic);
		}

		/**
		 * A merged message never triggers trimming. The sender must not be null, because equals is
		 * called on it.
		 */
		public void addMessage(ChatMessage msg) {
			// Consecutive messages of the same kind from the same sender are merged into one entry
			if (messages.size() > 0) {
				ChatMessage lastMsg = messages.get(messages.size() - 1);
				// Private messages merge only when both have the same non-null target. For
				// example, two private lines from the same sender to the same target become one
				// row, but lines to different targets stay as separate rows.
				if (lastMsg.sender.equals(msg.sender) && lastMsg.type == msg.type
						&& (lastMsg.type != MessageType.MessageType_PrivateText || (lastMsg.target != null && lastMsg.target
								.equals(msg.target)))) {
					lastMsg.message += "\n" + msg.message;
					this.notifyDataSetChanged();
					return;
				}
			}
			messages.add(msg);
			if (limitEnabled) {
				// A loop rather than a single removal, since while trimming was off the list can
				// overshoot. For example, 104 entries with a cap of 100 lose their first four in
				// one pass.
				while (messages.size() > maxMessage) {
					messages.remove(0);
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		public MessageType getMessageType(int position) {
			return ((ChatMessage) getItem(position)).type;
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift whenever the front of the list is trimmed.
			return position;
		}

		public void setLimitEnabled(boolean limitEnabled) {
			this.limitEnabled = limitEnabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageType item = getMessageType(position);
			ViewHolder holder = null;

			if (convertView != null)
				holder = (ViewHolder) convertView.getTag();
			// A recycled view is reused only when its holder was built for the same message type;
			// otherwise the row is inflated again for the new layout.
			if (convertView == null || holder.type != item) {
				holder = new ViewHolder();

				switch (item) {
				case MessageType_Text:
				case MessageType_Announcement:
					convertView = inflater.inflate(R.layout.chat_msg_text, null);
					holder.sender = (TextView) convertView.findViewById(R.id.txtSender);
					holder.action = (TextView) convertView.findViewById(R.id.txtAction);
					holder.message = (TextView) convertView.findViewById(R.id.txtMsg);
					holder.container = convertView.findViewById(R.id.msgContainer);
					holder.treasure = (TextView) convertView.findViewById(R.id.txtTreasure);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					holder.photoContainer = convertView.findViewById(R.id.photoContainer);
					break;
				// The private layout sets no action, treasure or photoContainer views, so those
				// holder fields stay null and the null checks below keep this row type from
				// touching them.
				case MessageType_PrivateText:
					convertView = inflater.inflate(R.layout.chat_msg_text_priv, null);
					holder.sender = (TextView) convertView.findViewById(R.id.txtSender);
					holder.message = (TextView) convertView.findViewById(R.id.txtMsg);
					holder.container = convertView.findViewById(R.id.msgContainer);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					break;
				}

				if (holder.message != null) {
					holder.message.setAutoLinkMask(Linkify.WEB_URLS);
				}

				holder.type = item;
				convertView.setTag(holder);
				((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			}

			ChatMessage msg = (ChatMessage) getItem(position);

			int gravity = Gravity.LEFT;
			// The owner's own messages are aligned right and all others left. The layout params
			// are only replaced when the gravity actually changes.
			if (msg.isFrom(owner)) {
				gravity = Gravity.RIGHT;
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
			if (params.gravity != gravity) {
				params.gravity = gravity;
				holder.container.setLayoutParams(params);
			}

			// Reset on every bind because rows are recycled; the gender check below may override
			// it.
			holder.sender.setTextColor(unknownColor);
			if (holder.treasure != null) {
				holder.treasure.setVisibility(View.GONE);
			}

			if (holder.photoContainer != null)
				holder.photoContainer.setVisibility(item == MessageType.MessageType_Announcement ? View.GONE : View.VISIBLE);

			switch (item) {
			case MessageType_Text:
				// userMap is keyed by lower-cased user id, so the lookup lowers the sender to
				// match.
				ChatUser user = userMap.get(msg.sender.toLowerCase());

				holder.sender.setText(msg.sender);
				holder.photo.setImageDrawable(defaultPicture);

				// A gender of 0 keeps the unknown colour, 1 selects the male colour and any other
				// value the female colour.
				if (user != null && user.gender != 0) {
					holder.sender.setTextColor(user.gender == 1 ? maleColor : femaleColor);
				}

				if (user != null && user.treasure != null && user.treasure.length() > 0) {
					holder.treasure.setVisibility(View.VISIBLE);
					holder.treasure.setText(user.treasure);
				}

				if (user != null && user.photo != null) {
					holder.photoContainer.setVisibility(View.VISIBLE);
					loadImage(holder.photo, user != null ? user.photo : null);
				} else {
					holder.photoContainer.setVisibility(View.GONE);
				}

				holder.message.setText(msg.message);
				holder.action.setText("說: ");
				break;
			case MessageType_PrivateText:
				// The label depends on direction: an outgoing line names the target, while an
				// incoming line names the sender.
				holder.sender.setText("" + (msg.isFrom(owner) ? ("你對" + msg.target) : (msg.sender + "對你")) + "說:");
				holder.message.setText(msg.message);

				user = userMap.get(msg.sender.toLowerCase());
				loadImage(holder.photo, user != null ? user.photo : null);

				break;
			case MessageType_Announcement:
				holder.sender.setText("[" + msg.sender + "]");
				holder.message.setText(msg.message);
				holder.action.setText("");
			}

			return convertView;
		}

		/**
		 * A null URL cancels any pending load on this ImageView before setting the default
		 * picture, so an image requested for a recycled row cannot land on it later.
		 */
		void loadImage(ImageView photo, String url) {
			if (url != null) {
				ImageLoader.getInstance().displayImage(url, photo);
			} else {
				ImageLoader.getInstance().cancelDisplay(photo);
				photo.setImageDrawable(defaultPicture);
			}
		}

		public class ViewHolder {
			public ImageView photo;
			public View container;
			public TextView sender;
			public TextView message;
			public TextView action;
			public TextView treasure;
			public View photoContainer;
			public MessageType type;
		}
	}

	/**
	 * Receives clicked messages of every type except announcements.
	 */
	public interface MessageClickListener {
		void onMessageClick(ChatMessage message);
	}
}
