/*
 * Lets the user pick which boards feed the hot posts list, on top of the shared board list screen.
 * Selections live in the HotPostBoardSource singleton: tapping a hot-posts-source board adds it if
 * absent or removes it if present, and an empty selection brings up a hint dialog. Back first
 * clears an active search before leaving the screen. When requestCode is 4081, finishing tells the
 * caller to reload its boards.
 */
package mong.moptt;

import android.os.Bundle;
import android.view.View;

import app.ansi.CommonUtils;
import app.ansi.DialogHelper;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.HotPostBoardSource;
import mong.moptt.view.AppBar;
import mong.moptt.view.BoardListAdapter;

public class HotPostsSourceBoardListActivity extends BoardListActivity {

    /**
     * Singleton instance, so boards added or removed here are the same set that any other
     * getInstance caller sees.
     */
    private HotPostBoardSource hotPostsBoards = HotPostBoardSource.getInstance();

    @Override
    protected BoardType getDefaultBoardType() {
        return BoardType.HotPostsSource;
    }

    @Override
    protected boolean shouldCacheResults() {
        return true;
    }

    protected void loadHotPostsBoards() {
        // Shows the stored boards in their sorted order; a null result leaves the list as it was.
        Board[] boards = hotPostsBoards.getSortedBoards();
        if (boards != null)
            boardList.getBoardList().setBoards(boards);
    }

    @Override
    protected boolean setupMenuPopup(AppBar pup, View view) {
        pup.addIconButton(0, R.drawable.ic_save_white_18dp, "\u5132\u5b58");
        return true;
    }

    @Override
    public void finish() {
        if (requestCode == 4081) {
            // tell the caller to reload the boards
            getActivityResultHelper().setResultCode(RESULT_OK);
            getActivityResultHelper().putExtra("data_need_reload", true);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // With a query active, the first back press only clears the search (input text, results
        // and keyword); a second press, now with an empty query, leaves the screen.
        if (!boardList.getQuery().isEmpty()) {
            //終止搜尋
            boardList.getSearchInput().setText("");
            searchBoards("", false);
            boardList.setKeyword("");
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("\u71b1\u9580\u6587\u7ae0\u770b\u677f");
        // Boards already chosen are listed straight away; with none chosen, only the hint dialog
        // appears.
        if (hotPostsBoards.getSortedBoards().length > 0)
            loadHotPostsBoards();
        else {
            showNoBoardsHint();
        }
    }

    @Override
    public void onItemClick2(View view, int pos) {
        // Position 0 closes the screen, going through the finish override that reports the reload
        // request.
        if (pos == 0) {
            finish();
        }
    }

    @Override
    public void readIntentArguments(Bundle bundle) {
        super.readIntentArguments(bundle);

        //should enable search button
        search = true;
    }

    private void showNoBoardsHint() {
        DialogHelper.showMessage(this,
                "\u4f60\u6c92\u6709\u9078\u64c7\u4efb\u4f55\u770b\u677f\uff0c\u7cfb\u7d71\u5c07\u6703\u986f\u793a\u9810\u8a2d\u770b\u677f\u7684\u71b1\u9580\u6587\u7ae0",
                "\u54ce\u5537\uff01", 1);
    }

    @Override
    protected void onBoardSelected(Board b) {
        //只處理目標看板類型的看板
        if (b.Type != getDefaultBoardType())
            return;

        // Toggle: a board already in the set is removed, otherwise it is added; removing the last
        // one shows the hint again.
        if (hotPostsBoards.contains(b)) {
            //remove board
            hotPostsBoards.remove(b);
            if (hotPostsBoards.count() == 0)
                showNoBoardsHint();
        } else {
            //add board
            hotPostsBoards.add(b);
        }

        ((BoardListAdapter) boardList.getBoardList().getInputAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onEmptyResult() {
        //沒有搜尋字串時重新載入熱門文章看板
        if (CommonUtils.isNullOrEmpty(boardList.getQuery()))
            loadHotPostsBoards();
    }
}
