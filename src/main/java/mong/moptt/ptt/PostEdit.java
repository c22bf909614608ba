/*
 * Represents an edit marker within post content, recording who edited, when, and from which IP.
 */
package mong.moptt.ptt;

public class PostEdit extends PostContentInline {
    public String Author;
    public String Date;
    public String IP;

    public PostEdit() {
        super(InlineType.Edit);
    }

    @Override
    public String toString() {
        return Type.toString() + ": " + Author + "(" + IP + ")";
    }
}
