/*
 * Page state for the board-list style pages. It holds the selected row and a map of loaded boards
 * keyed by each board's Index.
 */
package mong.moptt.ptt;

import java.util.HashMap;

public class BoardListPageState extends PageState {

    public String BoardName;
    public String Description;
    public int SelectedIndex;
    public boolean IsFavFolder;

    public int index;

    /**
     * Transient, so the map is not serialized; it is recreated empty on the first getBoards call
     * after a restore.
     */
    private transient HashMap<Integer, Board> _boards;

    /**
     * Only BoardList, Favorite, Hot, Class and Recent are accepted; any other type throws
     * IllegalArgumentException.
     */
    public BoardListPageState(PageType type, boolean isFavFolder) {
        if (type != PageType.BoardList && type != PageType.Favorite && type != PageType.Hot && type != PageType.Class && type != PageType.Recent) {
            throw new IllegalArgumentException();
        }

        this.Type = type;
        SelectedIndex = -1;
        IsFavFolder = isFavFolder;
    }

    @Override
    public String getSummary() {
        return "[" + BoardName + "] selected: " + SelectedIndex;
    }

    public HashMap getBoards() {
        if (_boards == null)
            _boards = new HashMap<Integer, Board>();
        return _boards;
    }

    /**
     * Replaces the whole map. If several boards share an Index, only the last one in the array is
     * kept.
     */
    public void replaceBoards(Board[] boards) {
        getBoards().clear();
        for (Board board : boards) {
            getBoards().put(board.Index, board);
        }
    }
}
