/*
 * Holds browsing state for a board's post list or the mailbox list, including selection, scroll
 * position, mail counts and paging.
 */
package mong.moptt.ptt;

public class PostListPageState extends PageState {
    public String BoardName;

    public int MinPostID;
    public int SelectedIndex;

    public double BrowsePosition;

    public int MailCount;
    public int MailCapacity;

    public boolean GroupMailSent;

    public String BoardDescription;

    public int currentPage;
    public int totalPages;

    @Override
    public String getSummary() {
        return "[" + BoardName + "] selected: " + SelectedIndex;
    }

    public void resetSelection() {
        // -1 in both fields means nothing is selected.
        MinPostID = -1;
        SelectedIndex = -1;
    }

    public PostListPageState() {
        this(PageType.PostList);
    }

    public PostListPageState(PageType type) {
        super(type);

        // Subclasses pass their own page type here, so they too must use PostList or MailList or
        // construction fails.
        if (type != PageType.PostList && type != PageType.MailList)
            throw new IllegalArgumentException();
        
        resetSelection();
        MailCount = 0;
        MailCapacity = -1;
        BoardDescription = "";
    }
}
