/*
 * Builds one title per page of the pager's wrapped adapter and keeps the titles and the circle in
 * step through the LoopPageListener callbacks, which already carry real page indexes. Titles and
 * the circle's count are built only in setViewPager, so the pager's adapter must be set and
 * setCircle called before it.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The titles of a CustomViewPager's pages in a row; the current one is bold and in full colour,
 * a tap on a title moves the pager there. An optional circle indicator below follows along.
 */
public class MoPttPageIndicator extends LinearLayout implements CustomViewPager.LoopPageListener {
    private CustomViewPager viewPager;
    private MoPttPageIndicatorCircle circle;
    /**
     * Real page index last marked, not the looping adapter's position.
     */
    private int currentPage = 0;

    public MoPttPageIndicator(Context context) {
        this(context, null);
    }

    public MoPttPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCircle(MoPttPageIndicatorCircle circle) {
        this.circle = circle;
    }

    public void setViewPager(CustomViewPager pager) {
        viewPager = pager;
        pager.addPageListener(this);
        buildTitles();
        setCurrentPage(pager.getCurrentItem(), false);
    }

    /**
     * Titles come from the wrapped adapter, so a looping pager over three pages shows three titles
     * rather than three thousand.
     */
    private PagerAdapter innerAdapter() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof CustomViewPager.LoopPagerAdapter) {
            return ((CustomViewPager.LoopPagerAdapter) adapter).getInnerAdapter();
        }
        return adapter;
    }

    private void buildTitles() {
        removeAllViews();
        PagerAdapter adapter = innerAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int page = i;
            TextView title = new TextView(getContext());
            CharSequence text = adapter.getPageTitle(i);
            title.setText(text == null ? "" : text);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Eight density-independent pixels turned into pixels; at density 2.0 this is 16 px on
            // each side.
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad);
            // Passes the real index; CustomViewPager then moves the shortest way round to it.
            title.setOnClickListener(v -> viewPager.setCurrentItem(page, true));
            // Zero width with weight 1 gives each title an equal share of the row.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (circle != null) {
            circle.setCount(count);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Shows page as the current one and moves the pager to it.
     */
    public void setCurrentPage(int page, boolean animate) {
        // Skips moving the pager when it is already there, but markCurrent still runs so the
        // titles are styled, as in setViewPager.
        if (viewPager != null && viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page, animate);
        }
        markCurrent(page);
    }

    private void markCurrent(int page) {
        currentPage = page;
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            title.setTypeface(null, i == page ? Typeface.BOLD : Typeface.NORMAL);
            title.setAlpha(i == page ? 1f : 0.5f);
        }
        if (circle != null) {
            // Offset 0 puts the circle exactly on the page instead of between two pages.
            circle.setPosition(page, 0f);
        }
    }

    @Override
    public void onLoopPageScrolled(int position, float offset, int offsetPixels) {
        // The offset is the fraction of the way to the following page, so the circle slides along
        // during a drag.
        if (circle != null) {
            circle.setPosition(position, offset);
        }
    }

    @Override
    public void onLoopPageScrollStateChanged(int state) {
    }

    @Override
    public void onLoopPageSelected(int position) {
        // Only restyles the titles; the pager is already on this page, so it is not moved again.
        markCurrent(position);
    }
}
