package mong.moptt.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import mong.moptt.BoardListView2;
import mong.moptt.MenuView;
import mong.moptt.ptt.Board;

/**
 * The three pages of the home screen: 0 the favourite boards, 1 the main menu, 2 the board
 * classes. Each page is one view, made once and kept.
 */
public class BoardPagerAdapter extends PagerAdapter {
    private static final String[] TITLES = {"我的最愛", "主選單", "分類看板"};

    /** The favourite boards last loaded (other screens mark boards that are favourites). */
    private static Board[] boards = new Board[0];

    private final FavoritesView favoritesView;
    private final MenuView mainMenuView;
    private final BoardListView2 categoryView;
    private final View[] pages;

    public BoardPagerAdapter(Context context, CustomViewPager pager) {
        favoritesView = new FavoritesView(context);
        mainMenuView = new MenuView(context);
        categoryView = new BoardListView2(context);
        favoritesView.setId(View.generateViewId());
        categoryView.setId(View.generateViewId());
        pages = new View[]{favoritesView, mainMenuView, categoryView};
    }

    public static Board[] getBoards() {
        return boards;
    }

    public static void setBoards(Board[] favorites) {
        boards = favorites == null ? new Board[0] : favorites;
    }

    public FavoritesView getFavoritesView() {
        return favoritesView;
    }

    public MenuView getMainMenuView() {
        return mainMenuView;
    }

    public BoardListView2 getCategoryView() {
        return categoryView;
    }

    public int getPageCount() {
        return pages.length;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages[position];
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * The pages' own state goes with the pager's, which comes back before the pages are placed in
     * the recreated pager and before it selects its page.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArray("pages", new Parcelable[]{favoritesView.onSaveInstanceState(),
                mainMenuView.onSaveInstanceState(), categoryView.onSaveInstanceState()});
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        ((Bundle) state).setClassLoader(loader);
        Parcelable[] pages = ((Bundle) state).getParcelableArray("pages");
        favoritesView.onRestoreInstanceState(pages[0]);
        mainMenuView.onRestoreInstanceState(pages[1]);
        categoryView.onRestoreInstanceState(pages[2]);
    }

    /**
     * Page 0: the favourite boards with their filter / search box.
     */
    public static class FavoritesView extends BoardListBox {
        public FavoritesView(Context context) {
            super(context);
        }

        private boolean searchOpen;

        public boolean isSearchMode() {
            return searchOpen;
        }

        /**
         * Search mode shows the box: the text typed narrows the favourites (the box's own filter,
         * so not the box's all-board search mode) and searches all boards with it.
         */
        @Override
        public void setSearchMode(boolean mode) {
            searchOpen = mode;
            setInputVisible(mode);
        }

        public String getSearchText() {
            return getQuery();
        }

        public android.widget.EditText getSearchBox() {
            return getSearchInput();
        }

        /** Applies new-post marks noted while another screen was open. */
        public void refresh() {
            resetSelection();
        }

        public void clear() {
            clearBoards();
        }

        /** The boards came back with the saved state, so they need no new load. */
        public boolean isLoaded() {
            return isBoardsRestored();
        }
    }
}
