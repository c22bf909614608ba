/*
 * Static checks that throw when a bundle key, object, style resource or string resource breaks its
 * rule.
 */
package auth.provider;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public abstract class Preconditions {
    /**
     * Throws on the first listed key present in the bundle; with no keys it returns normally.
     */
    public static void checkBundleKeysAbsent(Bundle bundle, String errorMessage, String... keys) {
        for (String key : keys) {
            if (bundle.containsKey(key)) {
                throw new IllegalStateException(errorMessage);
            }
        }
    }
    public static Object checkNotNull(Object obj, String formatStr, Object... formatArgs) {
        if (obj != null) {
            return obj;
        } else {
            // formatArgs is null only if null is passed; otherwise, even with no arguments, the
            // message goes through String.format.
            throw formatArgs != null ? new NullPointerException(String.format(formatStr, formatArgs)) : new NullPointerException(formatStr);
        }
    }
    public static int checkStyleResource(Context context, int resId, String formatStr, Object... formatArgs) {
        try {
            // An id that does not resolve raises NotFoundException, which is turned into the same
            // IllegalArgumentException as a non-style id.
            if ("style".equals(context.getResources().getResourceTypeName(resId))) {
                return resId;
            } else {
                throw new IllegalArgumentException(String.format(formatStr, formatArgs));
            }
        } catch (Resources.NotFoundException e) {
            throw new IllegalArgumentException(String.format(formatStr, formatArgs));
        }
    }
    public static void checkResourceNotPlaceholder(Context context, String errorMessage, int... resIds) {
        int[] ids = resIds;
        int count = resIds.length;

        for(int index = 0; index < count; ++index) {
            int resId = ids[index];
            String resValue = context.getString(resId);
            // Throws when any listed string resource reads exactly CHANGE-ME; ids that cannot be
            // resolved throw from getString instead.
            if (resValue.equals("CHANGE-ME")) {
                throw new IllegalStateException(errorMessage);
            }
        }
    }
}
