/*
 * Keeps process-wide colours derived from the current Android theme and maps accent indices to
 * theme styles. from hands out the single instance, reloading it when nothing is loaded yet or the
 * dark flag changed. loadColors turns ten accent resources into colours, reads the primary,
 * highlight, foreground and background attributes, and builds eight-colour normal and bright ANSI
 * palettes that differ for dark and light themes, from which the post-list colours are derived.
 * applyTheme and applyAccent overlay the style picked by styleResource, and createDialog inflates
 * a layout into a themed dialog builder.
 */
package app.ansi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ansi.AppLog;
import mong.moptt.NamedValue;
import mong.moptt.R;
import mong.moptt.view.ThemedAlertDialogBuilder;

public class ThemeManager {
	/**
	 * Volatile, so the double-checked locking in getInstance never hands out a partly constructed
	 * instance.
	 */
	private static volatile ThemeManager instance;

	public int accentColor;
	public int primaryColor;
	public boolean darkTheme;
	public int subtleColor;
	public int errorColor;
	public int errorLight;
	public int textColor;
	public int warningColor;
	public int backgroundColor;
	public int highlightColor;
	public int accentMid, accentPale, accentDark;
	public int secondaryHighlight;
	public int highCountColor, mediumCountColor, lowCountColor, negativeCountColor;
	public int titleColor, mainTitleColor, replyTitleColor, forwardTitleColor;

	public int highlightAttr, foregroundAttr, backgroundAttr;

	public int[] palette;
	public int[] altPalette;

	public static int[] monochromeColors = new int[] {Color.BLACK, Color.WHITE };
	public static int[] accentColors;

	private boolean initialized = false;

	public static ThemeManager getInstance() {
		if (instance == null) {
			synchronized (ThemeManager.class) {
				if (instance == null) {
					instance = new ThemeManager();
				}
			}
		}

		return instance;
	}

	public static ThemeManager from(Context context) {
		ThemeManager result = ThemeManager.getInstance();
		if (result.initialized) {
			// Reloads only when colours were never loaded or the context theme's darkTheme flag
			// differs from the cached one; a change of accent alone keeps the cached colours.
			if (result.darkTheme == isDarkTheme(context.getTheme())) {
				return result;
			}
		}

		result.reload(context);
		return result;
	}

	/**
	 * Returns -1 when accentColor matches none of the ten loaded colours; accentColors must
	 * already be filled by loadColors.
	 */
	private int indexOfAccent() {
		for (int i = 0;i< accentColors.length;i++)  {
			if (accentColors[i] == accentColor) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each value is an index that styleResource turns into a theme style.
	 */
	public static NamedValue[] getAccentOptions() {
		return new NamedValue[] {
				new NamedValue("藍色", 0),
				new NamedValue("棕色", 1),
				new NamedValue("綠色", 2),
				new NamedValue("亮綠", 3),
				new NamedValue("橙色", 4),
				new NamedValue("洋紅", 5),
				new NamedValue("粉紅", 6),
				new NamedValue("紫色", 7),
				new NamedValue("紅色", 8),
				new NamedValue("藍綠", 9)
		};
	}

	public static NamedValue[] getBackgroundOptions() {
		return new NamedValue[] {
				new NamedValue("黑色", 0),
				new NamedValue("白色", 1)
		};
	}

	/**
	 * Any index outside 1 to 9, including 0 and the -1 from indexOfAccent, falls back to the blue
	 * style.
	 */
	private static int styleResource(int colorIndex) {
		switch (colorIndex) {
			case 1:
				return R.style.AppTheme_Brown;
			case 2:
				return R.style.AppTheme_Green;
			case 3:
				return R.style.AppTheme_LightGreen;
			case 4:
				return R.style.AppTheme_Orange;
			case 5:
				return R.style.AppTheme_Purple;
			case 6:
				return R.style.AppTheme_Pink;
			case 7:
				return R.style.AppTheme_BluePurple;
			case 8:
				return R.style.AppTheme_Red;
			case 9:
				return R.style.AppTheme_GreenBlue;
		}

		return R.style.AppTheme_Blue;
	}

	private static boolean isDarkTheme(Resources.Theme theme) {
		// Reads the app's darkTheme attribute, false when the theme does not set it; the
		// TypedArray is recycled after the one read.
		TypedArray array = theme.obtainStyledAttributes(new int[]{R.attr.darkTheme });
		boolean result = array.getBoolean(0, false);
		array.recycle();
		return result;
	}

	public static void applyTheme(Activity activity, int bgColor, int accentColor) {
		AppLog.log("Apply theme to activity, accent color:%s", accentColor);

		int resource = styleResource(accentColor);
		// Passing true makes the style's values override those already in the theme.
		activity.getTheme().applyStyle(resource, true);
		// AppCompat activities also get their day/night mode re-applied.
		if (activity instanceof AppCompatActivity) {
			((AppCompatActivity)activity).getDelegate().applyDayNight();
		}
	}

	public void applyAccent(Resources.Theme theme) {
		// Maps the loaded accent colour back to its index, then overlays that style; a colour not
		// in the table yields blue.
		int colorIndex = indexOfAccent();

		int resource = styleResource(colorIndex);
		theme.applyStyle(resource, true);
	}

	public AlertDialog.Builder createDialog(Context context, int layoutId, ValueHolder<View> content) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and handed back through the holder, so the caller can reach
		// its views after building the dialog.
		View layout = inflater.inflate(layoutId, null);
		content.value = layout;
		AlertDialog.Builder result = new ThemedAlertDialogBuilder(wrapContext(context));
		result.setView(layout);
		return result;
	}

	public Context wrapContext(Context context) {
		// Each call wraps the context afresh in the AlertDialogEx style.
		return new ContextThemeWrapper(context, R.style.AlertDialogEx);
	}

	public void loadColors(Context context) {
		// The flag is set before loading, so repeated calls are no-ops until reload clears it.
		if (initialized) {
			return;
		}
		initialized = true;

		Resources res = context.getResources();
		// The array first holds resource ids, which are then replaced in place by colors. Index
		// order matches styleResource: 1 brown, 2 green, up to 9 greenBlue, and 0 blue.
		accentColors = new int[10];
		this.accentColors[5] = R.color.purple;
		this.accentColors[7] = R.color.bluePurple;
		this.accentColors[9] = R.color.greenBlue;
		this.accentColors[3] = R.color.lightGreen;
		this.accentColors[1] = R.color.brown;
		this.accentColors[6] = R.color.pink;
		this.accentColors[4] = R.color.orange;
		this.accentColors[0] = R.color.blue;
		this.accentColors[8] = R.color.red;
		this.accentColors[2] = R.color.green;
		// Swaps each resource id in place for its resolved colour value.
		for (int i = 0;i<accentColors.length;i++) {
			accentColors[i] = ContextCompat.getColor(context, accentColors[i]);
		}
		// These three stay the same in both theme variants.
		primaryColor = 0xFF008000;
		errorColor = Color.RED;
		warningColor = Color.RED;

		darkTheme = isDarkTheme(context.getTheme());

		TypedValue colorPrimary = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true);
		// Stored as the resolved colour value, which indexOfAccent compares with the table above
		// to find the accent index.
		accentColor = colorPrimary.data;
		AppLog.log("Accent color: %s %s", indexOfAccent(), accentColor);

		TypedValue high = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.highlightColor, high, true);
		highlightAttr = high.data;

		TypedValue foregroundAttr = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, foregroundAttr, true);
		this.foregroundAttr = foregroundAttr.data;

		TypedValue background = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		backgroundAttr = background.data;

		// Palettes follow the ANSI order of the resources loaded: 0 black, 1 red, 2 green, 3
		// yellow, 4 blue, 5 magenta, 6 cyan, 7 white; altPalette holds the bright variants in the
		// same order.
		if (darkTheme) {
			subtleColor = 0xFF808080;

			this.palette = new int[] {
					res.getColor(R.color.ansiBlack),
					res.getColor(R.color.ansiRed),
					res.getColor(R.color.ansiGreen),
					res.getColor(R.color.ansiYellow),
					res.getColor(R.color.ansiBlue),
					res.getColor(R.color.ansiMagenta),
					res.getColor(R.color.ansiCyan),
					res.getColor(R.color.ansiWhite) };
			this.altPalette = new int[] {
					res.getColor(R.color.bright_ansiBlack),
					res.getColor(R.color.bright_ansiRed),
					res.getColor(R.color.bright_ansiGreen),
					res.getColor(R.color.bright_ansiYellow),
					res.getColor(R.color.bright_ansiBlue),
					res.getColor(R.color.bright_ansiMagenta),
					res.getColor(R.color.bright_ansiCyan),
					res.getColor(R.color.bright_ansiWhite) };

			// The dark variant uses fixed colours for highlights and text, while the light variant
			// below takes them from palette.
			backgroundColor = Color.BLACK;
			highlightColor = 0XFF800000;

			this.secondaryHighlight = 0xFFDAA520;

			accentDark = 0xFF008080;
			accentMid = 0xFF008000;
			accentPale = secondaryHighlight;
			this.errorLight = Color.RED;

			textColor = 0xFF808080;
		} else {
			subtleColor = 0xFF404040;
			this.palette = new int[] {
					res.getColor(R.color.ansiBlack_1),
					res.getColor(R.color.ansiRed_1),
					res.getColor(R.color.ansiGreen_1),
					res.getColor(R.color.ansiYellow_1),
					res.getColor(R.color.ansiBlue_1),
					res.getColor(R.color.ansiMagenta_1),
					res.getColor(R.color.ansiCyan_1),
					res.getColor(R.color.ansiWhite_1) };
			this.altPalette = new int[] {
					res.getColor(R.color.bright_ansiBlack_1),
					res.getColor(R.color.bright_ansiRed_1),
					res.getColor(R.color.bright_ansiGreen_1),
					res.getColor(R.color.bright_ansiYellow_1),
					res.getColor(R.color.bright_ansiBlue_1),
					res.getColor(R.color.bright_ansiMagenta_1),
					res.getColor(R.color.bright_ansiCyan_1),
					res.getColor(R.color.bright_ansiWhite_1) };

			backgroundColor = Color.WHITE;
			// For example, highlightColor is palette[1], red, and textColor is palette[0], black.
			highlightColor = palette[1];
			this.secondaryHighlight =
					palette[3];

			accentDark = palette[6];
			accentMid = palette[2];
			accentPale = secondaryHighlight;
			this.errorLight = highlightColor;
			textColor = palette[0];
		}
		// Post list: push counts in the BBS's colours (爆 red, 10~99 yellow, 1~9 green, X grey);
		// titles in the foreground colour, same-title posts by type.
		highCountColor = altPalette[1];
		// In that order altPalette[1] is bright red, [3] bright yellow, [2] bright green and [6]
		// bright cyan.
		mediumCountColor = altPalette[3];
		lowCountColor = altPalette[2];
		negativeCountColor = subtleColor;
		titleColor = this.foregroundAttr;
		mainTitleColor = altPalette[3];
		replyTitleColor = altPalette[6];
		forwardTitleColor = altPalette[2];
	}

	public void reload(Context context) {
		// Clearing the flag forces loadColors to resolve everything again from the given context.
		initialized = false;
		loadColors(context);
	}
}
