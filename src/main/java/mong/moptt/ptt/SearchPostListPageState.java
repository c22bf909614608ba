/*
 * Post list state for a search, holding the search type and keyword; the keyword stays null until
 * set and appears in the summary.
 */
package mong.moptt.ptt;

public class SearchPostListPageState extends PostListPageState {
    public PostSearchType SearchType;
    public String Keyword = null;

    public SearchPostListPageState(PostSearchType type, PageType pageType) {
        super(pageType);
        SearchType = type;
    }

    @Override
    public String getSummary() {
        return "[" + BoardName + "] selected: " + SelectedIndex + " keyword: " + Keyword;
    }
}
