/*
 * Bar of first, previous, next and last page buttons with a page label, inflated into this
 * FrameLayout. Callers wire up the buttons through the getters. updatePageState regroups the
 * post's pages by linePageSize, updates the label and enables each button only when there is a
 * page in its direction.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mong.moptt.R;
import mong.moptt.ptt.PostContentPageState;

public class PageNavigationView extends FrameLayout {
    private View firstPageButton;
    private View prevPageButton;
    private View lastPageButton;
    private View nextPageButton;
    private TextView pageLabel;
    private int currentPage;

    public PageNavigationView(Context context) {
        this(context, null);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.page_navigation, this, true);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        firstPageButton = findViewById(R.id.firstPageButton);
        prevPageButton = findViewById(R.id.prevPageButton);
        lastPageButton = findViewById(R.id.lastPageButton);
        nextPageButton = findViewById(R.id.nextPageButton);
        pageLabel = findViewById(R.id.pageLabel);

        int[] colors = new int[3];
        TypedValue typedValue = new TypedValue();

        // One TypedValue is reused, so each color is copied out of data before the next resolve
        // overwrites it.
        getContext().getTheme().resolveAttribute(R.attr.headColor, typedValue, true);
        colors[0] = typedValue.data;
        getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
        colors[1] = typedValue.data;
        getContext().getTheme().resolveAttribute(R.attr.tabLineColor, typedValue, true);
        colors[2] = typedValue.data;

        // ColorStateList uses the first state set that matches. Pressed and enabled gives
        // headColor, enabled gives the foreground color, and the empty set catches disabled
        // buttons with tabLineColor.
        int[][] states = new int[3][] ;
        states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled};
        states[2] = new int[]{};

        // The four buttons are cast to TextView below, so the layout must declare them as TextView
        // or a subclass.
        ColorStateList colorStateList = new ColorStateList(states, colors);
        ((TextView)firstPageButton).setTextColor(colorStateList);
        ((TextView)prevPageButton).setTextColor(colorStateList);
        ((TextView)lastPageButton).setTextColor(colorStateList);
        ((TextView)nextPageButton).setTextColor(colorStateList);

    }

    public PageNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public View getFirstPageButton() {
        return firstPageButton;
    }

    public View getNextPageButton() {
        return nextPageButton;
    }

    public View getLastPageButton() {
        return lastPageButton;
    }

    public TextView getPageLabel() {
        return pageLabel;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public View getPrevPageButton() {
        return prevPageButton;
    }

    /**
     * Groups linePageSize of the state's pages into one shown page using integer division, so
     * linePageSize must not be zero. For example, CurrentPage 5 and TotalPages 7 with linePageSize
     * 2 give page 3 of 4, the label "3/4", and all four buttons enabled; on page 1 of 1 all four
     * are disabled.
     */
    public void updatePageState(PostContentPageState state, int linePageSize) {
        currentPage = ((state.CurrentPage - 1)/ linePageSize) + 1; // 用行數配置計算目前頁;
        int newTotalPage = (state.TotalPages-1)/linePageSize+1;
        getPrevPageButton().setEnabled(currentPage != 1);
        getFirstPageButton().setEnabled(currentPage != 1);
        getLastPageButton().setEnabled(currentPage != newTotalPage);
        getNextPageButton().setEnabled(currentPage != newTotalPage);
        getPageLabel().setText(currentPage + "/" + newTotalPage);
    }
}
