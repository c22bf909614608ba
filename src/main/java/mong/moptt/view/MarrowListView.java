/*
 * Shows MarrowItems in a ListView that owns its own MarrowItemAdapter and carries its contents
 * across state save and restore. Dividers start hidden; the original divider height is kept and
 * brought back by setDividersVisible. onSaveInstanceState packs all items, the selection, the
 * first visible position, the divider height and the filter into SavedState. SavedState writes
 * items and selection to the parcel as Gson JSON strings. onRestoreInstanceState feeds these
 * values back into the adapter.
 */
package mong.moptt.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.google.gson.Gson;

import app.ansi.CommonUtils;
import app.ansi.AppLog;

import mong.moptt.ptt.MarrowItem;

public class MarrowListView extends ListView {
	private MarrowItemAdapter adapter;
    private boolean restoring=false;
	private boolean hideDividers=false;
	private int dividerHeight=0;
	public boolean enabled=true;

	public MarrowListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public MarrowListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initAdapter();
	}

	private void initAdapter(){
		// The style's divider height must be read before it is zeroed, since
		// setDividersVisible(true) restores this value.
		dividerHeight=getDividerHeight();
		setDividerHeight(0);
		adapter=new MarrowItemAdapter(getContext());
		setAdapter(adapter);
	}

	public void addItems(MarrowItem[] items){
		// Without a filter, adapter.addItems does not notify by itself, hence the explicit call.
		adapter.addItems(items);
		adapter.notifyDataSetChanged();
	}

	public void clear(){
		adapter.clear();
		setDividersVisible(false);
	}

	public void setDividersVisible(boolean b){
		int divderH = b?dividerHeight:0;
		if(getDividerHeight()!= divderH)
			setDividerHeight(divderH);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state != null) {
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			// Restored items are appended to whatever the adapter already holds. The filter is
			// reapplied after selection and scroll, and getItems still returns the full list.
			adapter.addItems(ss.items);
			adapter.setSelectedItem(ss.selectedItem);

			setDividersVisible(true);
			setSelectionFromTop(ss.firstVisible,0);

			if(!CommonUtils.isNullOrEmpty(ss.filter))
				adapter.setFilter(ss.filter);

			AppLog.verbose(toString(),"Restored "+String.valueOf(ss.items.length)+" items, scroll pos: "+String.valueOf(ss.firstVisible));
            restoring=true;
        }
	}

	@Override
	public Parcelable onSaveInstanceState() {
	    restoring=false;
		MarrowItem[] items=adapter.getItems();
		if(items!=null) {
			Parcelable superState = super.onSaveInstanceState();
			SavedState ss = new SavedState(superState);
			ss.items = items;
			ss.selectedItem=adapter.getSelectedItem();
			ss.firstVisible=getFirstVisiblePosition();
			ss.dividerHeight=dividerHeight;
			ss.filter=adapter.getFilter();
			return ss;
		}
		else
			return null;
	}

	static public class SavedState extends BaseSavedState {
		MarrowItem[] items;
		MarrowItem selectedItem;
		int firstVisible;
		int dividerHeight;
		String filter;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		// items are stored as JSON strings
		private SavedState(Parcel in) {
			// Fields are read in the same order writeToParcel writes them. If reading fails, the
			// error is logged and the remaining fields keep their defaults of null or 0.
			super(in);
			Gson gson;
			try {
				gson=new Gson();
				items = gson.fromJson(in.readString(),MarrowItem[].class);
				selectedItem=gson.fromJson(in.readString(),MarrowItem.class);
				firstVisible=in.readInt();
				dividerHeight=in.readInt();
				filter=in.readString();
			}
			catch(Exception e){
				AppLog.error(toString(),e.getMessage(),e);
			}
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			Gson gson=new Gson();
			// Items and the selection go out as JSON strings, followed by the two ints and the
			// filter, matching the reading constructor.
			out.writeString(gson.toJson(items));
			out.writeString(gson.toJson(selectedItem));;
			out.writeInt(firstVisible);
			out.writeInt(dividerHeight);
			out.writeString(filter);
		}

		/**
		 * Parcel uses this creator to rebuild SavedState through the private constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
