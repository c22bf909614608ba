/*
 * Builds a Context for a view that applies the Material theme overlay named by its attributes or
 * default style. The overlay id comes from materialThemeOverlay; a theme set through android:theme
 * or the app's theme attribute is then layered on top, so it wins wherever both set a value. When
 * there is no overlay, or the context already wraps that same overlay, the context is returned
 * unchanged.
 */
package app.theme;

import mong.moptt.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeUtils {
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] styleAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int getThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, themeAttrs);
        // android:theme takes precedence over the app theme attribute; 0 means neither is set.
        int androidThemeId = array.getResourceId(0, 0);
        int themeId = array.getResourceId(1, 0);
        // Values are copied out before recycle returns the TypedArray to the pool; it must not be
        // read afterwards.
        array.recycle();
        return androidThemeId != 0 ? androidThemeId : themeId;
    }

    private static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int resourceId = array.getResourceId(0, 0);
        array.recycle();
        return resourceId;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
        boolean alreadyThemed;
        if (context instanceof ContextThemeWrapper) {
            // A context that already wraps this exact overlay is not wrapped again, so repeated
            // calls do not stack wrappers.
            alreadyThemed = ((ContextThemeWrapper) context).getThemeResId() ==
                    overlayId;
        } else {
            alreadyThemed = false;
        }

        if (overlayId != 0 && !alreadyThemed) {
            Context themedContext = new ContextThemeWrapper(context, overlayId);
            // The theme attributes are read from the original context
            int themeId = getThemeResourceId(context, attrs);
            // The theme is read from the original context's attributes and applied with force
            // true, overriding the overlay's values where both set one.
            if (themeId != 0) {
                themedContext.getTheme().applyStyle(themeId, true);
            }

            return themedContext;
        } else {
            return context;
        }
    }
}
