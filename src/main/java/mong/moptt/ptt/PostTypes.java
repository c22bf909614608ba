/*
 * Tests single bits of an int post type and maps six particular type values to English and Chinese
 * labels, returning null for any other value.
 */
package mong.moptt.ptt;

public abstract class PostTypes {

    public static boolean hasFlag1(int type) {
        // Each hasFlag method tests the bit with the value in its name; for example, type 17 (16 +
        // 1) has flags 1 and 16 but not 2 or 4.
        return (type & 1) > 0;
    }

    public static boolean hasFlag2(int type) {
        return (type & 2) > 0;
    }

    public static boolean hasFlag4(int type) {
        return (type & 4) > 0;
    }

    public static boolean hasFlag16(int type) {
        return (type & 16) > 0;
    }

    /**
     * Both label methods cover the same six values, so one returns null exactly when the other
     * does.
     */
    public static String getPostTypeLabelEn(int postType) {
        switch (postType) {
            case 5:
                return "New Post";
            case 6:
                return "New Mail";
            case 17:
                return "Reply Post";
            case 18:
                return "Reply Mail";
            case 9:
                return "Edit Post";
            case 50:
                return "Reply to Author";
        }

        return null;
    }

    public static String getPostTypeLabel(int postType) {
        switch (postType) {
            case 5:
                return "發表文章";
            case 6:
                return "寄新信件";
            case 17:
                return "回覆文章";
            case 18:
                return "回覆信件";
            case 9:
                return "編輯文章";
            case 50:
                return "回應至作者信箱";
        }

        return null;
    }
}
