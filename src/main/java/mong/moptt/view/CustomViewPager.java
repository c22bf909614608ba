package mong.moptt.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A ViewPager whose pages loop (after the last page comes the first) and whose swiping can be
 * turned off. Callers see page indexes of the wrapped adapter ("real" pages): getCurrentItem,
 * setCurrentItem and the LoopPageListener callbacks all use them.
 */
public class CustomViewPager extends ViewPager {
    /** Rounds of the real pages the looping adapter offers; the pager starts in the middle. */
    private static final int LOOPS = 1000;

    public interface LoopPageListener {
        void onLoopPageScrolled(int position, float offset, int offsetPixels);

        void onLoopPageScrollStateChanged(int state);

        void onLoopPageSelected(int position);

        /** The pager came to rest on this page. */
        default void onPageSettled(int position) {
        }
    }

    private boolean pagingEnabled = true;
    private final ArrayList<LoopPageListener> pageListeners = new ArrayList<>();

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (LoopPageListener l : new ArrayList<>(pageListeners)) {
                    l.onLoopPageScrolled(toReal(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (LoopPageListener l : new ArrayList<>(pageListeners)) {
                    l.onLoopPageSelected(toReal(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (LoopPageListener l : new ArrayList<>(pageListeners)) {
                    l.onLoopPageScrollStateChanged(state);
                    if (state == SCROLL_STATE_IDLE) {
                        l.onPageSettled(getCurrentItem());
                    }
                }
            }
        });
    }

    public void addPageListener(LoopPageListener listener) {
        pageListeners.add(listener);
    }

    public void removePageListener(LoopPageListener listener) {
        pageListeners.remove(listener);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    private int realCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopPagerAdapter) {
            return ((LoopPagerAdapter) adapter).inner.getCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    private boolean looping() {
        return getAdapter() instanceof LoopPagerAdapter && realCount() > 0;
    }

    int toReal(int position) {
        int n = realCount();
        return looping() ? position % n : position;
    }

    /** The page index of the wrapped adapter. */
    @Override
    public int getCurrentItem() {
        return toReal(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * item is a page of the wrapped adapter; the pager moves the shortest way round to it.
     * (A position beyond the real pages, as ViewPager's own key handling passes, is taken as is.)
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int n = realCount();
        if (!looping() || item >= n) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        int current = super.getCurrentItem();
        int delta = item - current % n;
        if (delta > n / 2) {
            delta -= n;
        } else if (delta < -n / 2) {
            delta += n;
        }
        super.setCurrentItem(current + delta, smoothScroll);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof LoopPagerAdapter && realCount() > 0) {
            // Start in the middle on the first real page, so both directions have room.
            super.setCurrentItem(LOOPS / 2 * realCount(), false);
        }
    }

    /**
     * Offers the pages of another adapter over and over. Each real page has one view, so a page
     * is only removed by the position that put it in the pager last.
     */
    public class LoopPagerAdapter extends PagerAdapter {
        final PagerAdapter inner;
        private final HashMap<Integer, Integer> owners = new HashMap<>();
        private final HashMap<Integer, Object> items = new HashMap<>();

        public LoopPagerAdapter(PagerAdapter inner) {
            this.inner = inner;
        }

        public PagerAdapter getInnerAdapter() {
            return inner;
        }

        @Override
        public int getCount() {
            int n = inner.getCount();
            return n <= 0 ? 0 : n * LOOPS;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int real = position % inner.getCount();
            Object item = items.get(real);
            if (item instanceof View && ((View) item).getParent() == container) {
                // Still placed by another position of the same page: take it over.
                container.removeView((View) item);
            }
            item = inner.instantiateItem(container, real);
            items.put(real, item);
            owners.put(real, position);
            return item;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            int real = position % inner.getCount();
            Integer owner = owners.get(real);
            if (owner != null && owner == position) {
                owners.remove(real);
                inner.destroyItem(container, real, object);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return inner.isViewFromObject(view, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return inner.getPageTitle(position % inner.getCount());
        }

        @Override
        public Parcelable saveState() {
            return inner.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            inner.restoreState(state, loader);
        }

        @Override
        public void notifyDataSetChanged() {
            inner.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }
    }
}
