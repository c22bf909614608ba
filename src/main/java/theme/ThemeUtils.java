package theme;

import android.util.TypedValue;
import android.view.View;

/**
 * Reads colours from the theme of a view's context.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr (0 when the theme does not set it). */
    public static int getColor(View view, int attr) {
        TypedValue value = new TypedValue();
        if (!view.getContext().getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? view.getContext().getColor(value.resourceId) : value.data;
    }
}
