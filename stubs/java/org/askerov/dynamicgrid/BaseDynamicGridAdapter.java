/*
 * Stand-in for org.askerov.dynamicgrid.BaseDynamicGridAdapter (DynamicGrid library, not served
 * by the registry): a list adapter whose items can be moved, for DynamicGridView.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Object> items = new ArrayList<>();
    private int columnCount;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
    }

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this(context, columnCount);
        this.items.addAll(items);
    }

    public Context getContext() {
        return context;
    }

    public void set(List<?> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void add(Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id and reports unstable ids, while the DynamicGrid adapter
        // keeps a per-item id so that an item's id follows it through reorders.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        notifyDataSetChanged();
    }

    public boolean canReorder(int position) {
        return true;
    }

    /** Moves the item at originalPosition to newPosition. */
    public void reorderItems(int originalPosition, int newPosition) {
        if (newPosition < getCount()) {
            DynamicGridUtils.reorder(items, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }
}
