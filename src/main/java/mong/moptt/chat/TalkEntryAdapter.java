/*
 * A list adapter that shows chat entries newest first and can filter them by name. It holds two
 * lists: items, the rows on screen, and unfilteredItems, the full set that filtering reads from.
 * setItems replaces items, sorts them by timestamp and sets the full set to null, so the next
 * filter pass copies it again. It then reruns the last keyword. Filtering runs through Android's
 * Filter, and both lists are read and swapped under the adapter's lock. getView reuses rows
 * through ViewHolder tags and loads avatars through PhotoLoader.
 */
package mong.moptt.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.imgur.PhotoLoader;
import mong.moptt.R;

public class TalkEntryAdapter extends BaseAdapter implements Filterable {
    /**
     * Source for filtering; null from setItems until the next filter pass copies items into it.
     */
    List unfilteredItems = new ArrayList();
    List items = new ArrayList();
    Context context;
    LayoutInflater inflater;
    Drawable placeholder;
    TalkEntryFilter filter;

    private class TalkEntryFilter extends Filter {
        /**
         * Last keyword passed to performFiltering, kept so setItems can apply it again; null until
         * the first filter call.
         */
        public String constraint;

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // With an empty keyword the result is the unfilteredItems object itself, so both
            // fields then point at one list.
            items = (List) results.values;
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }

        }

        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            constraint = (keyword == null) ? null : keyword.toString();
            List source;
            synchronized (TalkEntryAdapter.this) {
                // Because setItems sorts before any filtering, this copy is already in
                // newest-first order.
                if(unfilteredItems == null) {
                    unfilteredItems = new ArrayList(items);
                }
                source = unfilteredItems;
            }

            FilterResults results = new FilterResults();

            if (keyword == null || keyword.length() == 0) {
                List newValues = source;
                results.values = newValues;
                results.count = newValues.size();
                return results;
            } else {
                List filteredItems = new ArrayList();
                for (TalkEntry article: (List<TalkEntry>) source) {
                    // Case-insensitive substring match on the entry name: keyword "bo" becomes
                    // "BO" and matches both "Bob" and "ROBOT".
                    if(article.name.toUpperCase().contains(keyword.toString().toUpperCase())) {
                        filteredItems.add(article);
                    }
                }

                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }
        }
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView timeView;
        public TextView messageView;
        public TextView unreadView;
        public ImageView avatarView;
    }

    public TalkEntryAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Shown in place of an avatar when an entry has no avatar URL.
        placeholder = context.getResources().getDrawable(R.drawable.message_loading_ring);
    }

    public void setItems(TalkEntry[] newItems) {
        // A null array is treated as an empty list.
        if(newItems == null) {
            newItems = new TalkEntry[0];
        }

        synchronized (this) {
            items = new ArrayList();
            for(TalkEntry item: newItems) {
                items.add(item);
            }

            unfilteredItems = null;
            sortByTime();
        }
        // The new, unfiltered list shows at once; if a keyword is set, the filter call below then
        // narrows it asynchronously.
        notifyDataSetChanged();

        // getFilter creates the filter on first use, with constraint still null, so nothing is
        // refiltered then.
        String keyword = ((TalkEntryFilter) getFilter()).constraint;
        if (keyword != null && keyword.length() > 0) {
            getFilter().filter(keyword);
        }
    }

    void loadAvatar(ImageView imageView, String url) {
        // For a null URL, any pending load on this possibly reused view is cancelled first, so an
        // image started for an earlier row cannot replace the placeholder.
        if(url != null) {
            PhotoLoader.getInstance().displayImage(url, imageView);
        } else {
            PhotoLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * Sorts items in place, newest first: timestamps 100, 300, 200 become 300, 200, 100. Equal
     * timestamps keep their order because Collections.sort is stable.
     */
    public void sortByTime() {
        if(items.size() == 0) {
            return;
        }

        Collections.sort(items, new Comparator<TalkEntry>() {
            @Override
            public int compare(TalkEntry lhs, TalkEntry rhs) {
                return compareByTime(lhs, rhs);
            }

            public int compareByTime(TalkEntry lhs, TalkEntry rhs) {
                long t1 = lhs.timestamp;
                long t2 = rhs.timestamp;

                // Comparing rather than subtracting the longs avoids overflow when casting to int.
                if (t1 > t2) {
                    return -1;
                } else if (t1 < t2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new TalkEntryFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever the list is re-sorted or
        // filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view;

        if(convertView != null) {
            // The holder was stored as the tag when this row was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        if(convertView == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.motalk_list_item, null);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.messageView = (TextView) view.findViewById(R.id.message);
            holder.unreadView = (TextView) view.findViewById(R.id.unread);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        TalkEntry entry = (TalkEntry) getItem(position);
        holder.nameView.setText(entry.name);
        holder.messageView.setText(entry.lastMessage);
        // The badge shows only for a positive count; its text is cleared when hidden so a reused
        // row keeps no old number.
        if(entry.unreadCount > 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(String.valueOf(entry.unreadCount));
        } else {
            holder.unreadView.setVisibility(View.GONE);
            holder.unreadView.setText("");
        }

        String timeText = entry.getTimeText();
        holder.timeView.setText(timeText);

        // Runs on every bind, so a reused row without a URL goes back to the placeholder.
        loadAvatar(holder.avatarView, entry.avatarUrl);

        return view;
    }
}
