/*
 * Describes one board entry in a list. Its favorite flags decide which add and remove actions
 * apply and whether a favorite sign is shown.
 */
package mong.moptt.ptt;

public class Board {
    /**
     * -1 means no position has been assigned; BoardListPageState keys its boards by this value.
     */
    public int Index = -1;
    public String Name;
    public String Description;
    public String Hito;
    public byte HitoColor;
    public boolean HitoColorBright;
    public BoardType Type;
    public String URL;
    public boolean IsFavorite;
    public boolean CanBeAddedOrRemoved;
    public boolean DontShowFavoriteSign;
    /**
     * Transient, so serializers skip it. It is set to true whenever the new-post flag changes.
     */
    public transient boolean DataChanged = false;
    private boolean _hasNewPost;
    private String _display;

    public Board() {
    }

    public Board(String name, String description) {
        Name = name;
        Description = description;
    }

    /**
     * Falls back to Name when no display name is set or the display name is empty.
     */
    public String getDisplayName() {
        if (_display != null && !_display.isEmpty()) {
            return _display;
        } else {
            return Name;
        }
    }

    public void setDisplayName(String value) {
        _display = value;
    }

    /**
     * Addable only when the board is not already a favorite and is either allowed to be added or
     * is a search result. For example, a Searched board with CanBeAddedOrRemoved false is still
     * addable.
     */
    public boolean isAddable() {
        return !IsFavorite && (CanBeAddedOrRemoved || Type == BoardType.Searched);
    }

    public boolean isRemovable() {
        return IsFavorite && CanBeAddedOrRemoved;
    }

    public boolean showsFavoriteSign() {
        return !DontShowFavoriteSign && IsFavorite;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses Name only; every other field is ignored.
        return ((Board) o).Name.equals(this.Name);
    }

    public void setHasNewPost(boolean value) {
        _hasNewPost = value;
        this.DataChanged = true;
    }

    public boolean hasNewPost() {
        return _hasNewPost;
    }

    public String toString() {
        return Name + ": " + Description;
    }
}
