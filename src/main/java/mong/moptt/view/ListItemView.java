/*
 * A list row inflated from list_item, showing a title and an icon that is visible only for
 * removable items. Only the icon handles clicks, and it passes them to clickListener with the row
 * itself as the source, so one handler can tell which row was clicked.
 */
package mong.moptt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mong.moptt.R;

public class ListItemView extends FrameLayout implements View.OnClickListener {
    public View.OnClickListener clickListener;
    TextView titleView;
    ImageView iconView;

    public ListItemView(Context context) {
        super(context);
        LayoutInflater mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_item, this, true);

        titleView = (TextView) findViewById(R.id.item_title);
        iconView = (ImageView) findViewById(R.id.item_icon);
        // Only the icon listens for clicks, not the whole row.
        iconView.setOnClickListener(this);
    }

    public void bind(String text, boolean removable) {
        titleView.setText(text);
        // GONE, rather than INVISIBLE, lets the title take the icon's space.
        iconView.setVisibility(removable ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View view) {
        // Passes the row, not the icon, so the handler receives this ListItemView.
        if (clickListener != null)
            clickListener.onClick(this);
    }
}
