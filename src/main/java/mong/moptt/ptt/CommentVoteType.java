/*
 * Enumerates comment vote kinds, each paired with a fixed numeric id.
 */
package mong.moptt.ptt;

public enum CommentVoteType {
    Push(1),
    Boo(2),
    Comment(3);

    private int _id;

    CommentVoteType(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }
}
