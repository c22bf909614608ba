/*
 * Treats list types as bit flags: 2 marks a post list, 4 a mail list, 8 same title, 16 search and
 * 64 web, and combined values such as 10 (8 plus 2) name variants. lookupTypeName maps a type to
 * its name, and listTagName passes that name to joinWithSeparator with "_".
 */
package mong.moptt;

import android.util.SparseArray;

import mong.moptt.extensions.StringJoinKt;

/**
 * Control POST_LIST vs MAIL_LIST
 */

public abstract class ListTypes {
    private static SparseArray typeNames = new SparseArray();
    static String listTagName(int type) {
        return StringJoinKt.joinWithSeparator(lookupTypeName(type), "_", "");
    }

    /**
     * Fills the table on the first call; the method is synchronized, so the empty check and the
     * fill happen under one lock.
     */
    static synchronized String lookupTypeName(int type) {
        if (typeNames.size() == 0) {
            typeNames.put(2, "post_list");
            typeNames.put(4, "mail_list");
            typeNames.put(8, "same_title");
            typeNames.put(16, "search");
            typeNames.put(10, "same_title_post_list");
            typeNames.put(18, "search_post_list");
            typeNames.put(12, "same_title_mail_list");
            typeNames.put(20, "search_mail_list");
            typeNames.put(34, "hot_post_list");
            typeNames.put(64, "web");
            typeNames.put(82, "search_web_post_list");
        }

        // Unknown types fall back to their decimal text, so 66 gives "66".
        return (String) typeNames.get(type, String.valueOf(type));
    }

    public static boolean isMailList(int type) {
        return (type & 0x4) > 0;
    }

    public static boolean isPostList(int type) {
        return (type & 0x2) > 0;
    }

    /**
     * Exact matches only, unlike the bit tests: 66 (2 plus the web bit) has the post bit but is
     * not post-like.
     */
    public static boolean isPostLike(int type) {
        return type == 2 ||
                type == 34 ||
                type == 64;
    }

    public static boolean isWeb(int type) {
        return (type & 0x40) > 0;
    }

    /**
     * Adds bit 64, so withWebFlag(2, true) returns 66 and withWebFlag(2, false) returns 2.
     */
    public static int withWebFlag(int type, boolean is_web) {
        return is_web ? type | 0x40 : type;
    }

}
