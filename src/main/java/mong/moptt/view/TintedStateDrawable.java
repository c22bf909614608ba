/*
 * Registers one drawable under four state entries and recolors it with a SRC_IN color filter on
 * each accepted state change: the disabled color when not enabled, the active color when pressed
 * or selected, and the normal color otherwise. Colors are read from the theme at construction; the
 * active color is black on a dark theme and white otherwise, and the setters override normal and
 * active. A new color takes effect only at the next state change.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

import mong.moptt.R;

/**
 * TintedStateDrawable tints a drawable with differing
 * colors depending on its state.
 */
public class TintedStateDrawable extends StateListDrawable {

	public TintedStateDrawable(Context context, int drawableRes) {
		this.context = context;
		TypedValue backgroundTypedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.isDarkTheme, backgroundTypedValue, true);
		// A nonzero isDarkTheme value counts as a dark theme.
		darkTheme = backgroundTypedValue.data != 0;
		drawable = AppCompatResources.getDrawable(context, drawableRes);
		addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, drawable);
		addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, drawable);
		addState(new int[]{android.R.attr.state_enabled}, drawable);
		addState(StateSet.WILD_CARD, drawable);
		loadColors();
	}

	private void loadColors() {
		Resources.Theme theme = context.getTheme();
		TypedValue tv = new TypedValue();
		activeColor = darkTheme ? Color.BLACK : Color.WHITE;
		theme.resolveAttribute(R.attr.iconNormalColor, tv, true);
		normalColor = tv.data;
		theme.resolveAttribute(R.attr.iconDisabledColor, tv, true);
		disabledColor = tv.data;
	}
	public int getDisabledColor() {
		return disabledColor;
	}
	public void setNormalColor(int color) {
		normalColor = color;
	}
	public void setActiveColor(int color) {
		activeColor = color;
	}

	void applyTint(int[] stateSet) {
		// A missing enabled state outranks the others, so a set holding state_pressed without
		// state_enabled still gets the disabled color.
		boolean pressed = false;
		boolean selected = false;
		boolean enabled = false;
		for (int state : stateSet) {
			if (state == android.R.attr.state_pressed)
				pressed = true;
			else if (state == android.R.attr.state_selected)
				selected = true;
			else if (state == android.R.attr.state_enabled)
				enabled = true;
		}
		// mutate gives this drawable its own state, so the filter does not spread to other
		// drawables loaded from the same resource.
		if (!enabled) drawable.mutate().setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
		else if (pressed || selected) drawable.mutate().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		else drawable.mutate().setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		// Tinting happens only when the superclass reports a change; otherwise its result is
		// passed back unchanged.
		boolean result = super.onStateChange(stateSet);
		if (drawable != null && result) {
			applyTint(stateSet);
			return true;
		}
		return result;
	}

	Context context;
	Drawable drawable;
	int normalColor, activeColor, disabledColor;
	boolean darkTheme;
}
