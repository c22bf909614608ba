/*
 * Post list state narrowed to posts that share a title with a given post id, which its summary
 * also reports.
 */
package mong.moptt.ptt;

public class SameTitlePostListPageState extends PostListPageState {
    public int SameTitleID;

    public SameTitlePostListPageState(PageType type, int sameTitleId) {
        super(type);
        SameTitleID = sameTitleId;
    }

    @Override
    public String getSummary() {
        return "[" + BoardName + "] selected: " + SelectedIndex + " post: " + SameTitleID;
    }
}
