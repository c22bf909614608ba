/*
 * Represents one comment within post content, tagged with the Comment inline type, and compares
 * comments by their text fields.
 */
package mong.moptt.ptt;

public class PostComment extends PostContentInline {

    public String CommentType;

    public String Author;

    public String Content;

    public String Date;

    public String[] Links;

    public PostComment() {
        super(InlineType.Comment);
    }

    public boolean isSameAs(PostComment item) {
        if (item == null)
            return false;

        // All four fields must match; on this instance they must be non-null or equals throws.
        return Author.equals(item.Author) && Content.equals(item.Content) && Date.equals(item.Date)
                && CommentType.equals(item.CommentType);
    }

    @Override
    public String toString() {
        return CommentType.toString() + ": " + Author + ": " + Content.toString();
    }
}
