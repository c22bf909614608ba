/*
 * Enumerates ways to search posts; each id doubles as the index into the name and value arrays, so
 * ids must equal array positions.
 */
package mong.moptt.ptt;

import androidx.annotation.Keep;

@Keep
public enum PostSearchType {
    None(0),
    Title(1),
    Author(2),
    Push(3);

    private int _id;
    private static final String[] _names = { "None", "Title", "Author", "Push" };
    private static final PostSearchType[] _values = { None, Title, Author, Push };

    PostSearchType(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }

    @Override
    public String toString() {
        return _names[_id];
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to 3.
     */
    public static PostSearchType valueOf(int index) {
        return _values[index];
    }
}
