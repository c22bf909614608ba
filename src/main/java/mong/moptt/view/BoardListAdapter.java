/*
 * Feeds a list of boards made of up to seven row kinds. Rows run in this order: local boards,
 * narrowed by an optional search query; a header with at most fifty online suggestions; an
 * optional progress row; and a final footer. getCount, getItem and getItemViewType all locate a
 * row from filteredBoards.length and suggestedBoards.length, so all three must agree on this
 * layout. setBoards replaces both the full list and the shown list and rechecks suggestions
 * against the new full list, while filterBoards narrows only the shown list. getView reuses rows
 * through a ViewHolder tagged on each view and rebuilds it whenever the cached row type differs.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.ansi.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mong.moptt.R;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.HotPostBoardSource;

public class BoardListAdapter extends BaseAdapter {
    /**
     * Cap on the online suggestions that are shown; having more than this adds a note to the
     * header text.
     */
    private final int maxSearchResults = 50;
    private Context context;
    private Board[] allBoards;
    /**
     * Starts as an empty array rather than null, so getCount and getItem work before any boards
     * are set.
     */
    private Board[] filteredBoards = new Board[0];
    /**
     * When true, every board row shows its footer_row; when false, that row is hidden.
     */
    public boolean hideFooter = false;
    private Board[] suggestedBoards = new Board[0];
    private LayoutInflater inflater;
    private int foregroundColor;
    private PaintDrawable dividerDrawable;
    private View footerView;
    /**
     * While true, one progress row is counted just before the footer, and it shows searchHint.
     */
    private boolean searchActive;
    private String searchHint;
    private String searchQuery;

    public BoardListAdapter(Context context) {
        allBoards = new Board[0];
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        android.content.res.Resources.Theme theme = context.getTheme();
        TypedValue colorValue = new TypedValue();

        // Resolved with resolveRefs true, so data holds the final color; it tints divider views
        // and the hot-board icon.
        theme.resolveAttribute(R.attr.mongDialogSeparatorColor, colorValue, true);
        foregroundColor = colorValue.data;

        theme.resolveAttribute(android.R.attr.colorForeground, colorValue, true);
        // The mask keeps the RGB bits and only the top bit of alpha. An opaque foreground (alpha
        // 0xff) becomes alpha 0x80, about half transparent, and any alpha below 0x80 becomes 0.
        int alphaFilter = 0x80ffffff;
        final int translucentColor = colorValue.data & alphaFilter;
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient runs from corner to corner of the drawn size. It is transparent at
                // both ends and holds the translucent color between 20% and 80%, so the divider
                // fades out at its sides.
                Shader tempShader = new LinearGradient(0, 0, width, height,
                        new int[]{
                                0,
                                translucentColor,
                                translucentColor,
                                0
                        },
                        new float[]{0, 0.2f, 0.8f, 1},
                        Shader.TileMode.REPEAT);

                return tempShader;
            }
        };

        dividerDrawable = new PaintDrawable();
        dividerDrawable.setShape(new RectShape());
        dividerDrawable.setShaderFactory(shaderFactory);

        // Inflated once with no parent and returned for every footer row, which is why getView
        // detaches it from any earlier wrapper.
        footerView = inflater.inflate(R.layout.view_board_list_search_guide, null);
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public Board[] getSuggestedBoards() {
        return suggestedBoards;
    }

    public Board[] getAllBoards() {
        return allBoards;
    }

    /**
     * Creates the progress row on first use and reuses it afterward; each call points the holder's
     * nameView at its message view so getView can fill in the hint.
     */
    public View getProgressView(ViewHolder viewHolder, View parent) {
        if (progressView == null) {
            progressView = new Progress(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            progressView.setLayoutParams(params);
            int padding = parent.getResources().getDimensionPixelSize(R.dimen.padding_left_side);
            progressView.setPadding(padding, padding, 0, padding);
        }
        viewHolder.nameView = progressView.findViewById(R.id.message);
        return progressView;
    }

    /**
     * Drops every entry identical (==) to board from the shown list, not from allBoards. setBoards
     * then makes the result the full list and clears any filter.
     */
    public void removeBoard(Board board) {
        ArrayList<Board> boards = new ArrayList();
        for (Board b : filteredBoards)
            if (b != board)
                boards.add(b);

        setBoards(boards.toArray(new Board[0]));
    }

    /**
     * Keeps only the suggestions not already in allBoards, compared by equals through
     * List.contains, so a board listed locally is never repeated online. A null argument clears
     * the suggestions.
     */
    public void setSuggestedBoards(Board[] newSuggestedBoards) {
        if (newSuggestedBoards == null)
            newSuggestedBoards = new Board[0];

        ArrayList<Board> boards = new ArrayList();
        List<Board> list = Arrays.asList(allBoards);
        for (Board b : newSuggestedBoards)
            if (!list.contains(b))
                boards.add(b);

        suggestedBoards = boards.toArray(new Board[0]);
        // Whether the suggested boards are discarded or not, the item count may have changed.
        notifyDataSetInvalidated();
    }


    /**
     * Detaches the shared divider drawable from the last view that registered as its callback.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        dividerDrawable.setCallback(null);
    }

    /**
     * A null or empty query shows every board of every type. Otherwise the code keeps only Normal
     * and Folder boards whose Name, or non-null Description, contains the query ignoring case; for
     * example, "ab" keeps a board named "Lab". allBoards is left as it is, so a later empty query
     * restores the full list.
     */
    public void filterBoards(String query) {
        searchQuery = query;
        if (query == null || query.isEmpty()) {
            filteredBoards = allBoards;
            notifyDataSetChanged();
            return;
        }
        String lowercaseQuery = query.toLowerCase();
        ArrayList<Board> boards = new ArrayList();
        for (Board board : allBoards)
            if (board.Type == BoardType.Normal || board.Type == BoardType.Folder)
                if (board.Name.toLowerCase().contains(lowercaseQuery)) {
                    boards.add(board);
                } else if (board.Description != null && board.Description.toLowerCase().contains(lowercaseQuery)) {
                    boards.add(board);
                }
        filteredBoards = boards.toArray(new Board[0]);
        notifyDataSetChanged();
    }

    public int getCount() {
        // Boards, an optional progress row, an optional search header with up to 50 results, and the footer.
        int maxOnlineSearchCount = suggestedBoards.length > maxSearchResults ? maxSearchResults : suggestedBoards.length;
        // Example: 10 boards, search active and 60 suggestions give 10 + 1 + (50 + 1) + 1 = 63
        // rows; 10 boards with no search and no suggestions give 10 + 0 + 0 + 1 = 11.
        return filteredBoards.length + (searchActive ? 1 : 0) + (maxOnlineSearchCount > 0 ? maxOnlineSearchCount + 1 : maxOnlineSearchCount) + 1;
    }

    /**
     * Local rows map straight to filteredBoards. Rows after the header map to
     * suggestedBoards[position - F - 1], where F is the local count; with 10 boards, position 11
     * gives suggestedBoards[0]. The header, progress and footer rows return null.
     */
    public Object getItem(int position) {
        if (filteredBoards.length > position) {
            return filteredBoards[position];

        } else if (position > filteredBoards.length && suggestedBoards.length > 0) {
            int suggestedIndex = position - filteredBoards.length - 1;
            if (suggestedIndex < maxSearchResults)
                if (suggestedIndex < suggestedBoards.length)
                    return suggestedBoards[suggestedIndex];
        }

        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // The last item is special. There is always a footer displayed.
        if (position == getCount() - 1)
            return 3; // footer

        if (suggestedBoards.length > 0)
            if (position == filteredBoards.length) // offset 1 row for search online text
                return 6; // search online header

        // At this point a null item can only be the progress row, because the footer and header
        // were handled above.
        Board item = (Board) getItem(position);
        if (item != null)
            if (item.Type == BoardType.Line)
                return 2;
            else if (item.Type == BoardType.Searched)
                return 1;
            else if (item.Type == BoardType.HotPostsSource)
                return 5;
            else
                return 0;

        return 4; // progress row
    }

    /**
     * One progress row shared by every type 4 request and created lazily in getProgressView.
     */
    View progressView;

    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Every view this method returns carries a ViewHolder tag, so a recycled convertView can
        // be cast safely.
        ViewHolder viewHolder = convertView == null ? null : (ViewHolder) convertView.getTag();

        // A recycled view of another row type has different child views, so the code builds a
        // fresh holder and layout instead of reusing it.
        if (convertView == null || viewHolder.viewType != type) {
            viewHolder = new ViewHolder();
            switch (type) {
                case 0: // Board
                    viewHolder.rootView = inflater.inflate(R.layout.view_board_list_item, null);
                    viewHolder.nameView = viewHolder.rootView.findViewById(R.id.text_view_board_name);
                    viewHolder.descriptionView = viewHolder.rootView.findViewById(R.id.text_view_board_description);
                    viewHolder.divider = viewHolder.rootView.findViewById(R.id.divider);
                    viewHolder.statusView = viewHolder.rootView.findViewById(R.id.view_board_has_new_post);
                    viewHolder.iconView = viewHolder.rootView.findViewById(R.id.image_view_favorite);
                    viewHolder.hitoView = viewHolder.rootView.findViewById(R.id.text_view_hito);
                    viewHolder.viewType = 0;
                    viewHolder.hitoBackground = viewHolder.rootView.findViewById(R.id.view_hito_background);
                    viewHolder.footerRow = viewHolder.rootView.findViewById(R.id.footer_row);
                    break;
                case 1: // Searched board
                    viewHolder.rootView = inflater.inflate(R.layout.view_board_list_item_searched_board, null);
                    viewHolder.nameView = viewHolder.rootView.findViewById(R.id.text_view_board_name);
                    viewHolder.iconView = viewHolder.rootView.findViewById(R.id.image_view_favorite);
                    viewHolder.divider = viewHolder.rootView.findViewById(R.id.divider);
                    viewHolder.descriptionView = viewHolder.rootView.findViewById(R.id.text_view_board_description);
                    viewHolder.viewType = 1;
                    break;
                case 2: // Divider
                    int dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.divider_height);
                    int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_left_side);
                    View divider = new View(context);
                    divider.setBackground(dividerDrawable);

                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
                    params.setMargins(padding, padding, padding, padding);
                    divider.setLayoutParams(params);
                    LinearLayout layout = new LinearLayout(context);
                    layout.addView(divider);
                    viewHolder.rootView = layout;
                    viewHolder.viewType = 2;
                    break;
                case 3: // Footer
                    viewHolder.rootView = footerView;
                    viewHolder.viewType = 3;
                    break;
                case 4: // Progress row
                    viewHolder.rootView = getProgressView(viewHolder, parent);

                    viewHolder.viewType = 4;
                    break;
                case 5: // Online board from hot posts
                    viewHolder.rootView = inflater.inflate(R.layout.view_board_list_item_hot_board, null);
                    viewHolder.nameView = viewHolder.rootView.findViewById(R.id.text_view_board_name);
                    viewHolder.divider = viewHolder.rootView.findViewById(R.id.divider);
                    viewHolder.descriptionView = viewHolder.rootView.findViewById(R.id.text_view_board_description);
                    viewHolder.colorIcon = viewHolder.rootView.findViewById(R.id.image_view_color);
                    viewHolder.viewType = 5;
                    break;
                case 6: // Search online header
                    viewHolder.rootView = inflater.inflate(R.layout.view_board_searched_header, null);
                    viewHolder.descriptionView = viewHolder.rootView.findViewById(R.id.text_description);
                    break;
            }

            convertView = viewHolder.rootView;
            // The footer and progress rows are single shared views: taken from the row wrapper that held them
            if (convertView.getParent() instanceof ViewGroup && !(convertView.getParent() instanceof AdapterView))
                ((ViewGroup) convertView.getParent()).removeView(convertView);
            convertView.setTag(viewHolder);
        }

        switch (type) {

            case 0: // Board
                Board item = (Board) getItem(position);

                // Clears DataChanged to mark the board as displayed.
                item.DataChanged = false;
                viewHolder.nameView.setText(item.Name);
                viewHolder.descriptionView.setText(item.Description);
                viewHolder.iconView.setVisibility(item.showsFavoriteSign() ? View.VISIBLE : View.GONE);
                viewHolder.statusView.setVisibility(item.hasNewPost() ? View.VISIBLE : View.GONE);
                // HitoColorBright chooses palette or altPalette, and HitoColor is the index into
                // the chosen one.
                viewHolder.hitoView.setTextColor(item.HitoColorBright ? ThemeManager.getInstance().palette[item.HitoColor] : ThemeManager.getInstance().altPalette[item.HitoColor]);
                viewHolder.hitoView.setText(item.Hito);
                // The hito background shows only when Hito has text.
                viewHolder.hitoBackground.setVisibility(item.Hito != null && !item.Hito.isEmpty() ? View.VISIBLE : View.GONE);
                viewHolder.footerRow.findViewById(R.id.footer_row).setVisibility(hideFooter ? View.VISIBLE : View.GONE);
                break;

            case 1: // Searched board
                item = (Board) getItem(position);
                item.DataChanged = false;
                viewHolder.nameView.setText(item.Name);
                viewHolder.descriptionView.setText(item.Description != null ? item.Description : "");
                viewHolder.iconView.setVisibility(item.showsFavoriteSign() ? View.VISIBLE : View.GONE);
                // Only a null description hides the text view; an empty string keeps it visible.
                viewHolder.descriptionView.setVisibility(item.Description == null ? View.GONE : View.VISIBLE);
                break;

            case 2: // Divider

                break;

            case 3: // Footer
                break;

            case 4: // Progress row
                viewHolder.nameView.setText(searchHint);
                break;

            case 5: // Online Board from hot posts
                item = (Board) getItem(position);
                item.DataChanged = false;
                viewHolder.nameView.setText(item.Name);
                viewHolder.descriptionView.setText(item.Description != null ? item.Description : "");

                viewHolder.descriptionView.setVisibility(item.Description != null ? View.VISIBLE : View.GONE);

                // The icon is tinted with the separator color. INVISIBLE rather than GONE keeps
                // its space reserved when HotPostBoardSource does not contain the board.
                viewHolder.colorIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                int colorIconVisibility = HotPostBoardSource.getInstance().contains(item) ? View.VISIBLE : View.INVISIBLE;
                viewHolder.colorIcon.setVisibility(colorIconVisibility);
                break;
            case 6:
                String text = "以下為全站看板搜尋結果";
                // The note appears only when more than 50 suggestions exist, which matches the cap
                // applied in getCount.
                if (suggestedBoards.length > maxSearchResults)
                    text += "，可能有更多看板未列出，請嘗試更精確的關鍵字來縮小搜尋範圍";
                viewHolder.descriptionView.setText(text);
        }

        // The divider color is set once per holder, and colorApplied stops it from being reapplied
        // when the row is reused.
        if (viewHolder.divider != null && !viewHolder.colorApplied) {
            viewHolder.colorApplied = true;
            viewHolder.divider.setBackgroundColor(foregroundColor);
        }
        return convertView;
    }

    public int getViewTypeCount() {
        // 0 = Subscribed board, 1 = searched board, 2 = divider, 3 = footer, 4 = progress row, 5 = online board from hot posts, 6 = search online header
        return 7;
    }

    /**
     * Null becomes an empty array. filteredBoards keeps the passed array itself, while allBoards
     * gets a clone, and any active filter is dropped.
     */
    public void setBoards(Board[] boards) {
        if (boards == null)
            boards = new Board[0];

        filteredBoards = boards;
        allBoards = boards.clone();

        // This must follow the allBoards assignment, because setSuggestedBoards checks suggestions
        // against allBoards and drops any that are now local.
        if (suggestedBoards != null && suggestedBoards.length > 0)
            setSuggestedBoards(suggestedBoards);

        notifyDataSetInvalidated();
    }

    public void setSearchEnabled(boolean searchActive) {
        setSearchActiveWithHint(searchActive, null);
    }

    /**
     * Only board rows (types 0, 1 and 5) can be clicked; the header, divider, progress and footer
     * rows cannot, which is why areAllItemsEnabled returns false.
     */
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        return type == 0 || type == 1 || type == 5;
    }

    /**
     * Turning search off removes the progress row but keeps the old hint. Turning it on replaces
     * the hint, and setSearchEnabled passes null as the new hint.
     */
    public void setSearchActiveWithHint(boolean searchActive, String searchHint) {
        this.searchActive = searchActive;
        if (searchActive)
            this.searchHint = searchHint;
        notifyDataSetChanged();
    }

    /**
     * index counts within the shown list and must lie between 0 and its length, or ArrayList.add
     * throws IndexOutOfBoundsException. setBoards then makes the result the full list.
     */
    public void insertBoard(Board board, int index) {
        ArrayList<Board> boards = new ArrayList();
        for (Board b : filteredBoards)
            boards.add(b);
        boards.add(index, board);
        setBoards(boards.toArray(new Board[0]));
    }

    /**
     * Caches the child views of one row. Fields that a row type does not use stay null, and
     * viewType records which layout the row was built for.
     */
    public class ViewHolder {
        public AppCompatImageView colorIcon;
        public View statusView;
        View rootView;
        public View divider;
        public TextView hitoView;
        public View hitoBackground;
        public View footerRow;
        public TextView nameView;
        public TextView descriptionView;
        public ImageView iconView;
        public int viewType;
        public boolean colorApplied;
    }
}
