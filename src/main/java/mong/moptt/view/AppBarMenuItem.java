/*
 * A clickable TextView for one bar menu entry, styled by the appBarMenuItemStyle theme attribute
 * unless a caller passes another default style.
 */
package mong.moptt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import mong.moptt.R;

public class AppBarMenuItem extends TextView {

	public AppBarMenuItem(Context context) {
		this(context, null);
	}
	public AppBarMenuItem(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.appBarMenuItemStyle);
	}
	public AppBarMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}
}
