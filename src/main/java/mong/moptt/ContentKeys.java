/*
 * Maps numeric content types to key names and tests type values as bit masks.
 */
package mong.moptt;

import android.util.SparseArray;

import mong.moptt.extensions.StringJoinKt;

public abstract class ContentKeys {

    private static SparseArray contentNames = new SparseArray();

    static String getKeyName(int contentType) {
        return StringJoinKt.joinWithSeparator(getContentKey(contentType), "_", "");
    }

    /**
     * The map is filled lazily on the first call. synchronized keeps concurrent first calls from
     * filling it twice. Unknown types fall back to their decimal text, for example 3 becomes "3".
     */
    static synchronized String getContentKey(int contentType) {
        if (contentNames.size() == 0) {
            // Normal post
            contentNames.put(1, "post_content");

            // Normal mail
            contentNames.put(2, "mail_content");

            // Post in web board
            contentNames.put(5, "web_post_content");

            // Independent post in web board
            contentNames.put(13, "independent_web_post_content");

            // Hot board post
            contentNames.put(29, "hot_post_content");

            // Bookmark post
            contentNames.put(45, "bookmark_post_content");
        }

        String key = (String) contentNames.get(contentType);
        return key != null ? key : String.valueOf(contentType);
    }

    public static boolean isBoardPostType(int type) {
        // Requires bits 1, 4 and 8 all set: 13, 29 and 45 pass, while 5 (5 & 13 = 5) fails.
        // isPostContentType accepts every odd type, and isWebPostType needs bits 1 and 4, so 5
        // passes and 1 fails.
        return (type & 13) == 13;
    }

    public static boolean isPostContentType(int type) {
        return (type & 1) == 1;
    }

    public static boolean isWebPostType(int type) {
        return (type & 5) == 5;
    }
}
