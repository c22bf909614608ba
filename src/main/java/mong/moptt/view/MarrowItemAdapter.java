/*
 * Backs a list of MarrowItem entries with an optional case-insensitive title filter and an
 * optional trailing loading row. allItems holds everything added, and visibleItems holds what the
 * filter lets through. The count and row methods read visibleItems, plus one extra row while
 * loading is on. Items render through the marrow_list_item layout and the loading row through a
 * Progress view. A ViewHolder tag is reused only when its view type matches.
 */
package mong.moptt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ansi.CommonUtils;

import java.util.ArrayList;

import mong.moptt.R;
import mong.moptt.ptt.MarrowItem;

public class MarrowItemAdapter  extends BaseAdapter {
	private Context context;
	/**
	 * Full, unfiltered list; it is what getItems returns and what setFilter rebuilds from.
	 */
	private ArrayList<MarrowItem> allItems =null;
	/**
	 * Filtered view of allItems; a non-empty filter replaces it with a new list.
	 */
	private ArrayList<MarrowItem> visibleItems;
	private LayoutInflater inflater;
	private MarrowItem selectedItem;
	private boolean loading;
	private String filter;
	private String loadingText;

	public MarrowItemAdapter(Context context) {
		this.context=context;
		visibleItems =new ArrayList<>();
		allItems =new ArrayList<>();
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Without a filter this adds to both lists but does not notify, so the caller must call
	 * notifyDataSetChanged; with a filter, setFilter rebuilds visibleItems and notifies.
	 */
	public void addItems(MarrowItem[] items){
		for(MarrowItem i:items) {
			allItems.add(i);
			visibleItems.add(i);
		}
		if(!CommonUtils.isNullOrEmpty(filter))
			setFilter(filter);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !loading;
	}

	/**
	 * The filter string survives clear, so later addItems calls filter again.
	 */
	public void clear(){
		visibleItems.clear();
		allItems.clear();
		selectedItem=null;
		notifyDataSetChanged();
	}

	public String getFilter(){
		return filter;
	}

	public MarrowItem[] getItems(){
		return allItems.toArray(new MarrowItem[0]);
	}

	public void setSelectedItem(MarrowItem item) {
		selectedItem = item;
		notifyDataSetChanged();
	}

	public MarrowItem getSelectedItem(){
		return selectedItem;
	}

	/**
	 * A null or empty text restores every item. Otherwise it keeps items whose lowercased Title
	 * contains the lowercased text, so "abc" keeps "xxABCxx".
	 */
	public void setFilter(String text){
		filter=text;
		if(CommonUtils.isNullOrEmpty(filter)){
			visibleItems.clear();
			for(MarrowItem p:allItems)
				visibleItems.add(p);
			notifyDataSetChanged();
		}
		else{
			String text2=text.toLowerCase();
			ArrayList<MarrowItem> newList=new ArrayList<>();
			for(MarrowItem p:allItems){
				if(p.Title.toLowerCase().contains(text2))
					newList.add(p);
			}
			visibleItems =newList;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// For example, 5 visible items while loading gives 6 rows, and position 5 is the loading
		// row.
		return visibleItems.size()+ (loading?1:0);
	}

	@Override
	public Object getItem(int position) {
		// The loading row has no item, so null is returned for it.
		return position<visibleItems.size()?visibleItems.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is an item row, and type 1 is the trailing loading row.
		return position<visibleItems.size()?0:1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type=getItemViewType(position);
		ViewHolder holder=convertView !=null?(ViewHolder) convertView.getTag():null;

		// A recycled view of the other type is discarded and built again for this type.
		if(convertView==null || holder.viewType!=type) {
			holder=new ViewHolder();
			if(type==0) {
				convertView = inflater.inflate(R.layout.marrow_list_item, null);
				holder.viewType=0;
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.authorView = (TextView) convertView.findViewById(R.id.author);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.idView = (TextView) convertView.findViewById(R.id.number);

                holder.markView=convertView.findViewById(R.id.mark);
			}
			else if(type==1){
				holder.viewType=1;
				Progress progress=new Progress(context);
				convertView=progress;
				// The loading row keeps its message view in the titleView slot.
				holder.titleView =(TextView) progress.findViewById(R.id.message);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				int padding=parent.getResources().getDimensionPixelSize(R.dimen.margin_preference);
				convertView.setPadding(0,padding,0,padding);

			}
			convertView.setTag(holder);
		}


		if(type==0) {
			MarrowItem item = (MarrowItem) getItem(position);

			holder.idView.setText(String.valueOf(item.ID));
			holder.authorView.setText(item.Author);
			holder.titleView.setText(item.Title);
			holder.dateView.setText(item.ShortDateString);

			// INVISIBLE keeps the mark's space, so rows stay aligned.
			holder.markView.setVisibility(item.Selected?View.VISIBLE:View.INVISIBLE);
		}
		else if(type==1){
			holder.titleView.setText(loadingText);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void setLoading(boolean loading){
		setLoadingState(loading,null);
	}

	public void setLoadingState(boolean loading,String message){
		// The message is stored only when loading turns on, so setLoading(true) clears it; turning
		// loading off leaves the old text. Notification happens only when the flag actually
		// changes.
		if(loading==true)
			loadingText=message;
		if(this.loading !=loading) {
			this.loading =loading;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position)==0;
	}

	class ViewHolder{
		int viewType;
		TextView authorView;
		TextView dateView;
		TextView titleView;
		TextView idView;
		View markView;
	}
}
