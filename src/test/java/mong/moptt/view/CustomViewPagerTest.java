/*
 * Builds a Robolectric activity that holds a CustomViewPager. The pager's LoopPagerAdapter wraps a
 * three-page adapter. The test moves the pager with setCurrentItem and arrowScroll, and idles the
 * main looper after each arrow scroll before reading the position and the pages the listener
 * reported.
 */
package mong.moptt.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen's pager: its pages loop (after the last comes the first, before the first the
 * last), callers see the wrapped adapter's page numbers, and each page keeps its one view.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    /**
     * Three pages whose TextViews are made once and kept, so the test can tell which exact view
     * the pager shows.
     */
    private static class Pages extends PagerAdapter {
        final View[] views;

        Pages(Activity activity) {
            views = new View[3];
            for (int i = 0; i < 3; i++) {
                TextView v = new TextView(activity);
                v.setText("page " + i);
                views[i] = v;
            }
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Indexes the fixed array, so position must be 0 to 2; the loop adapter has to map its
            // own positions down before calling here.
            container.addView(views[position]);
            return views[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // An identity check, because instantiateItem returns the view itself as the page
            // object.
            return view == object;
        }
    }

    @Test
    public void pagesLoopBothWaysAndReportRealPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity);
        activity.setContentView(pager);
        Pages pages = new Pages(activity);
        // LoopPagerAdapter is an inner class of the pager, so it is created on this pager instance
        // with pager.new.
        pager.setAdapter(pager.new LoopPagerAdapter(pages));
        List<Integer> selected = new ArrayList<>();
        pager.addPageListener(new CustomViewPager.LoopPageListener() {
            public void onLoopPageScrolled(int position, float offset, int offsetPixels) { }
            public void onLoopPageScrollStateChanged(int state) { }
            public void onLoopPageSelected(int position) { selected.add(position); }
        });

        assertEquals(0, pager.getCurrentItem());
        // false jumps straight to page 2 without smooth scrolling.
        pager.setCurrentItem(2, false);
        assertEquals(2, pager.getCurrentItem());
        pager.arrowScroll(View.FOCUS_RIGHT);          // past the last page
        // Runs the work that arrowScroll left queued on the main looper, so the move has finished
        // before the position is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        pager.arrowScroll(View.FOCUS_LEFT);           // and back before the first
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // The listener got the jump to 2, the wrap forward to 0 and the wrap back to 2, all in the
        // inner adapter's numbers; the starting page 0 was never reported.
        assertEquals(List.of(2, 0, 2), selected);
        // the shown page is the real page's own view
        assertEquals(pager, pages.views[2].getParent());
    }
}
