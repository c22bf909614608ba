/*
 * Page kinds, each with a stable numeric id that valueOf(int) maps back to its constant.
 */
package mong.moptt.ptt;

import androidx.annotation.Keep;

@Keep
public enum PageType {

    Main(0),
    Favorite(1),
    Class(2),
    None(3),
    PostList(4),
    Post(5),
    Hot(6),
    FolderInFavorite(7),
    BoardList(8),
    PostEdit(9),
    Recent(10),
    MailList(11),
    MailMenu(12),
    AllBoardSearch(13),
    Login(14),
    Marrow(15);

    /**
     * Listed in id order, so valueOf(i) returns the constant whose id is i. An index outside 0 to
     * 15 throws ArrayIndexOutOfBoundsException.
     */
    private static final PageType[] _values = new PageType[]{Main, Favorite, Class, None, PostList, Post, Hot, FolderInFavorite, BoardList, PostEdit, Recent, MailList, MailMenu, AllBoardSearch, Login, Marrow};
    private int _id;

    PageType(int id) {
        _id = id;
    }

    public static PageType valueOf(int i) {
        return _values[i];
    }

    public int getId() {
        return _id;
    }

    /**
     * Returns the constant's name, the same as the default.
     */
    public String toString() {
        return name();
    }
}
