/*
 * Tracks reading progress in one post: page counts, visible line range, percentage loaded and a
 * jump flag. TotalPages of -1 means the page count is unknown, which getSummary and isFullyLoaded
 * both test, and reset and markStale put it back to that state.
 */
package mong.moptt.ptt;

public class PostContentPageState extends PageState {
    public String postURL;

    public String BoardName;
    public String Title;

    public int ID = Integer.MAX_VALUE;

    public int TotalPages;
    public int CurrentPage;

    public int LineTo;

    public int LineFrom;

    public int HorizontalLineRow;

    public int Percentage;

    public boolean HasHeader;

    public boolean NoContent;

    /**
     * Declared transient, so serializing this state leaves the jump flag out.
     */
    private transient boolean _jump;

    public PostContentPageState() {
        super(PageType.Post);
        reset();
        NoContent = false;
    }

    @Override
    public String getSummary() {
        if (TotalPages != -1) {
            return String.format("id: %d page: %2$d/%3$d(%4$d%%)", ID, CurrentPage, TotalPages, Percentage);
        } else {
            return "id: " + ID;
        }
    }

    public void startJump(boolean enabled) {
        _jump = enabled;
        if (enabled) {
            Percentage = 0;
            LineTo = -1;
            // -1 and Integer.MAX_VALUE mark an empty line range: any real line number lies above
            // the first and below the second.
            LineFrom = Integer.MAX_VALUE;
        }
    }

    public boolean isJumping() {
        return _jump;
    }

    public void setJumping(boolean jumping) {
        _jump = jumping;
    }

    public void reset() {
        TotalPages = -1;
        CurrentPage = 0;

        LineTo = -1;
        LineFrom = Integer.MAX_VALUE;
        HorizontalLineRow = -1;
        Percentage = 0;

        startJump(false);
        NoContent = false;
    }

    public boolean isFullyLoaded() {
        // A post with no content counts as loaded; otherwise the page count must be known and
        // loading must have reached 100 percent.
        return NoContent || (TotalPages != -1 && Percentage == 100);
    }

    /**
     * The loaded content no longer matches the post (it was edited): it must be fetched again.
     */
    public void markStale() {
        // With TotalPages back at -1, isFullyLoaded stays false until the content is loaded again.
        TotalPages = -1;
        Percentage = 0;
    }
}
