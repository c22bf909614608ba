/*
 * Represents a forward marker within post content, recording the forwarding author, the board and
 * the date.
 */
package mong.moptt.ptt;

public class PostForward extends PostContentInline {
    public String Board;
    public String Author;
    public String Date;

    public PostForward() {
        super(InlineType.Forward);
    }

    @Override
    public String toString() {
        return Type.toString() + ": " + Author + "(" + Board + ")";
    }
}
