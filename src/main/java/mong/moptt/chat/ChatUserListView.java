/*
 * Lists the users in a chat room through an inner adapter that keeps an ordered list and a map
 * keyed by name in step with each other. Callers can replace the whole list with setUserList, or
 * add and remove users one batch at a time. setUserList records the scroll position first, so
 * layoutChildren can restore it after the reset. An item click stores the clicked user as
 * contextUser and passes it to the OnUserSelectedListener. onCreateContextMenu later builds its
 * entries for that user. The owner name set by setOwner decides both the sort order and whether
 * the menu shows entries for the owner or for another user.
 */
package mong.moptt.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mong.moptt.R;
import mong.moptt.image.ImageLoader;

public class ChatUserListView extends ListView implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	UserListAdapter adapter;
	OnUserSelectedListener callback;
	String owner;

	/**
	 * Scroll position to restore after the next layout; -1 means nothing is pending.
	 */
	int restoredPosition = -1; // -1: do nothing 
	int restoredOffset = 0;
	
	/**
	 * The user from the last item click; it stays null until the first click.
	 */
	ChatUser contextUser = null;

	class UserListAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Drawable defaultPic;
		
		/**
		 * Mirrors users, keyed by the exact (case-sensitive) name; every mutator updates both
		 * collections.
		 */
		HashMap<String, ChatUser> userMap = new HashMap<String, ChatUser>();
		
		int unknownColor = 0;
		int maleColor = 0;
		int femaleColor = 0;
		
		List<ChatUser> users = new ArrayList<ChatUser>();
		
		public UserListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TypedValue tmp = new TypedValue();
			
			// Resolved once from the theme, with reference resolution on, so getView reuses the
			// same three colors.
			context.getTheme().resolveAttribute(R.attr.chatUserMaleColor, tmp, true);
			maleColor = tmp.data;
			
			context.getTheme().resolveAttribute(R.attr.chatUserFemaleColor, tmp, true);
			femaleColor = tmp.data;
			
			context.getTheme().resolveAttribute(R.attr.chatUserUnknownColor, tmp, true);
			unknownColor = tmp.data;
			
			defaultPic = getResources().getDrawable(R.drawable.default_profile_pic);
		}

		private void addUser(ChatUser user) {
			// A repeated name replaces the old entry, so each name appears only once.
			if (userMap.containsKey(user.name)) {
				ChatUser oldUser = userMap.remove(user.name);
				users.remove(oldUser);
			}

			users.add(user);
			userMap.put(user.name, user);
		}

		public void addAll(ChatUser[] array) {
			for (ChatUser user : array) {
				addUser(user);
			}
			
			// Passes the list through setUsers to sort it again; setUsers clears and rebuilds both
			// collections from the array copy.
			setUsers(users.toArray(new ChatUser[0]));
			notifyDataSetChanged();
		}
		
		public HashMap<String, ChatUser> getUserMap2() {
			return this.userMap;
		}
		
		public void removeUser(String username) {
			for (ChatUser user : users) {
				if (user.name.equals(username)) {
					// The break right after the removal keeps the for-each loop from advancing its
					// iterator over the changed list.
					users.remove(user);
					break;
				}
			}
			
			userMap.remove(username);		
			this.notifyDataSetChanged();
		}

		public void setUsers(ChatUser[] array) {
		
			if (array == null) {
				array = new ChatUser[0];
			}
			
			final String owner = getOwner();
			// Sorts the owner first (ignoring case), then everyone else by case-sensitive name.
			// For example, with owner "bob", [carl, Bob, amy] becomes [Bob, amy, carl]. A null
			// owner never matches, so the order is by name alone.
			Arrays.sort(array, new Comparator<ChatUser>() {

				@Override
				public int compare(ChatUser u1, ChatUser u2) {
					
					if (u1.name.equalsIgnoreCase(owner)) {
						return -1;
					} else if (u2.name.equalsIgnoreCase(owner)) {
						return 1;
					} else {
						return u1.name.compareTo(u2.name);
					}
				}
				
			});
			
			users.clear();
			userMap.clear();
			
			for (ChatUser user : array) {
				users.add(user);
				userMap.put(user.name, user);
			}
			
			// Notifies that the whole data set is invalid, since every row may have changed
			// position.
			notifyDataSetInvalidated();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}
		
		@Override
        public long getItemId(int position) {
	        return position;
        }

		public int viewType(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// viewType always returns 0, so only the chat_user layout is inflated.
			int type = viewType(position);
			ViewHolder holder = null;
			
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} 

			// Builds a new holder when there is no recycled view, or when the recycled view's type
			// differs from the one needed.
			if (convertView == null || holder.type != type) {
								
				holder = new ViewHolder();
				if (type == 0) {
					convertView = inflater.inflate(R.layout.chat_user, null);
					holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
					holder.treasureView = (TextView) convertView.findViewById(R.id.txtTreasure);
					holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				}
				
				holder.type = type;
				convertView.setTag(holder);
			}
			
			ChatUser user = (ChatUser) getItem(position);
			holder.nameView.setText(user.name);
			if (holder.treasureView != null) {
				// Hidden on every bind because a recycled row may still show the previous user's
				// treasure.
				holder.treasureView.setVisibility(View.GONE);
			}
			
			if (type == 0) {
							
				holder.nameView.setText(user.name);
				// gender 0: unknown, 1: male, otherwise female
				holder.nameView.setTextColor(user.gender == 0 ? unknownColor : (
					     user.gender == 1 ? maleColor : femaleColor));
				
				if (user.treasure != null && user.treasure.length() > 0) {
					holder.treasureView.setVisibility(View.VISIBLE);
					holder.treasureView.setText(user.treasure);
				}
				
				if (user.photoUrl != null) {
					ImageLoader.getInstance().displayImage(user.photoUrl, holder.photoView);
				} else {
					// Cancels any image load still pending for this recycled ImageView, so it
					// cannot replace the default picture.
					ImageLoader.getInstance().cancelDisplay(holder.photoView);
					holder.photoView.setImageDrawable(defaultPic);
				}
			}

			return convertView;
		}
		
		public class ViewHolder {
			public int type;
			public TextView nameView;
			public TextView treasureView;
			public ImageView photoView;
		}
	}
	
	public interface OnUserSelectedListener {
		public void onUserSelected(ChatUser user);
	}

	// support functions

	private void init() {
		adapter = new UserListAdapter(getContext());
		setAdapter(adapter);
		
		TypedValue tmp = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.chromeColor, tmp, true);
		setBackgroundColor(tmp.data);

		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
		this.setLongClickable(false);
	}

	// public interfaces
	
	public void addUsers(ChatUser[] array) {
		adapter.addAll(array);
	}

	public void removeUsers(String[] names) {
		for (String username : names) {
			adapter.removeUser(username);
		}
	}
	
	public ChatUser getContextUser() {
		return this.contextUser;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public HashMap<String, ChatUser> getUserMap() {
		return adapter.getUserMap2();
	}
	
	// override
	
	@Override
	protected void layoutChildren() {
		
		super.layoutChildren();
		
		if (restoredPosition != -1) {
			this.clearFocus();
			// Deferred so the scroll is applied after the current layout pass. The flag is checked
			// again and then reset, so the restore happens only once.
			post(new Runnable() {

				@Override
				public void run() {
					if (restoredPosition != -1) {
						setSelectionFromTop(restoredPosition, restoredOffset);
						restoredPosition = -1;
					}
				}
			});
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		// Builds no entries until an item click has set contextUser.
		if (this.contextUser != null) {
			// Compares names ignoring case, the same way the sort finds the owner.
			boolean isMe = 
					contextUser.name.toLowerCase().equals(getOwner().toLowerCase());
	
			menu.setHeaderTitle(contextUser.name);
			
			if (!isMe) {
				menu.add(0, 65282, 0, "傳送私人訊息");
				menu.add(0, 65284, 0, "複製使用者ID");
				menu.add(0, 65287, 0, "貼上使用者ID");
				menu.add(0, 65283, 0, "檢舉使用者");
				menu.add(0, 65285, 0, "查詢使用者資訊");
				menu.add(0, 65288, 0, "喜歡");
			} else {
				menu.add(0, 65285, 0, "查詢我的資訊");
				menu.add(0, 65287, 0, "貼上使用者ID");
				
				// The gender entry is offered only while the owner's gender is unknown (0).
				if (contextUser.gender == 0) {
					menu.add(0, 65286, 0, "設定性別");
				}
			}			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored so the context menu built afterwards refers to the same user.
		contextUser = (ChatUser) adapter.getItem(position);
		
		if (callback != null) {
			callback.onUserSelected(contextUser);
		}
	}
	
	// settings
	
	public void setCallback(OnUserSelectedListener callback) {
		this.callback = callback;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public void setUserList(ChatUser[] array) {	
		
		// Captured before the data is replaced, because setUsers invalidates the rows and would
		// lose the position.
		restoredPosition = this.getFirstVisiblePosition();
		if (this.getChildCount() > 0) {
			View childView = this.getChildAt(0);
			if (childView != null) {
				restoredOffset = childView.getTop();
			}
		} else {
			restoredOffset = 0;
		}
		
		adapter.setUsers(array);
	}

	// constructors
	
	public ChatUserListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChatUserListView(Context context, AttributeSet attrs) {
		// Uses the platform's default list style when no style is given.
		this(context, attrs, android.R.attr.listViewStyle);
	}

}
