/*
 * Page state for browsing a board's Marrow tree, tracking the path, the selection and read
 * progress.
 */
package mong.moptt.ptt;

public class MarrowPageState extends PageState {

    public int MaxReadItemID;
    public int SelectedIndex;
    public String BoardName;
    public String WhereAmI;
    public int TotalItemCount;
    public int Depth = 1;

    public double BrowsePosition;

    public MarrowPageState() {
        super(PageType.Marrow);
        reset();
    }

    @Override
    public String getSummary() {
        return "[" + BoardName + "] path: " + WhereAmI + " selected: " + SelectedIndex;
    }

    /**
     * Clears read progress, selection, path and count. BoardName, Depth and BrowsePosition are
     * kept.
     */
    public void reset() {
        MaxReadItemID = -1;
        SelectedIndex = -1;
        WhereAmI = null;
        TotalItemCount = 0;
    }
}
