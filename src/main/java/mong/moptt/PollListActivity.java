/*
 * Shows polls in four swipeable pages, each holding a PollListView given data type 0 to 3 to match
 * its index and inflated once for the activity's lifetime. The looping pager reports selections to
 * this activity, which records the current page and asks that page's list to load more. The
 * refresh button with item id 0 reloads the current page. The adapter also saves and restores
 * every page's list state inside a PollSavedState.
 */
package mong.moptt;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.ansi.AppLog;

import java.util.ArrayList;

import mong.moptt.view.AppBar;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.MoPttPageIndicator;
import mong.moptt.view.PollListView;

/**
 * 投票列表畫面
 */
public class PollListActivity extends MoPttActivity implements CustomViewPager.LoopPageListener {

    PollPagerAdapter pagerAdapter;
    CustomViewPager viewPager;
    /**
     * Set by onLoopPageSelected; onPageReady and the refresh action both act on this page.
     */
    int currentPage;
    MoPttPageIndicator pageIndicator;

    @Override
    public void onPageSettled(int i) {

    }

    @Override
    protected boolean setupMenuPopup(AppBar appBar, View menuButton) {
        appBar.addIconButton(0, R.drawable.default_refresh, "重新整理");

        return true;
    }

    @Override
    protected void onPageReady() {
        super.onPageReady();

        // Triggers the first load for the current page once the page is ready; that is page 0
        // unless a selection has already changed it.
        this.pagerAdapter.getPollListView(this.currentPage).loadMore();
    }

    @Override
    public void onLoopPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onLoopPageScrollStateChanged(int i) {

    }

    @Override
    public void onLoopPageSelected(int i) {
        this.currentPage = i;
        // Every selection calls loadMore on that page's list, including when the user returns to a
        // page already shown.
        pagerAdapter.getPollListView(i).loadMore();
    }


    @Override
    public void onCreate(Bundle savedInstantState) {
        super.onCreate(savedInstantState);

        setContentView(R.layout.activity_poll);

        View contentView = getContentView();
        androidx.databinding.DataBindingUtil.bind(contentView);

        viewPager = findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(0);
        viewPager.addPageListener(this);
        pagerAdapter = new PollPagerAdapter();



        // The adapter is wrapped in the custom pager's inner looping adapter, created against this
        // pager instance.
        viewPager.setAdapter(viewPager.new LoopPagerAdapter(pagerAdapter));

        pageIndicator = findViewById(R.id.pager_indicator);
        pageIndicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0, false);
    }

    @Override
    public void onItemClick2(View aView, int id) {
        // Id 0 matches the refresh icon added in setupMenuPopup.
        switch (id) {
            case 0:
                pagerAdapter.getPollListView(currentPage).refresh();
                break;
        }
    }


    class PollPagerAdapter extends PagerAdapter {

        /**
         * Does nothing, so page views are never released; instantiateItem re-parents them instead.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        final String[] tabTitles = new String[]{"全部", "進行中", "已結束", "未參與"};

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return tabTitles[position];
        }

        /**
         * Inflates the same layout four times; each page's data type equals its index, and each
         * page gets its own description text.
         */
        public PollPagerAdapter() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pageViews.add(0, inflater.inflate(R.layout.tab_list_view, null));
            pageViews.add(1, inflater.inflate(R.layout.tab_list_view, null));
            pageViews.add(2, inflater.inflate(R.layout.tab_list_view, null));
            pageViews.add(3, inflater.inflate(R.layout.tab_list_view, null));
            this.getPollListView(0).setDataType(0);
            this.setTabTitle(0, "目前所有投票項目");
            this.getPollListView(1).setDataType(1);
            this.setTabTitle(1, "你已參與並還在進行中的所有項目");

            this.getPollListView(2).setDataType(2);
            this.setTabTitle(2, "你已參與並且已結束的所有項目");
            this.getPollListView(3).setDataType(3);
            this.setTabTitle(3, "你未參與的所有項目");
        }

        /**
         * Java runs field initializers before the constructor body regardless of where they
         * appear, so this list exists when the constructor fills it.
         */
        ArrayList pageViews = new ArrayList();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = (View) pageViews.get(position);

            // Views are reused, and destroyItem does not detach them, so a view is removed from
            // any previous parent before it is added to the container.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            if (view.getParent() != container) {
                container.addView(view);
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Expects the PollSavedState built by saveState and restores each list by index, so
            // the saved order must match the page order.
            PollSavedState pollResumeState = (PollSavedState) state;
            super.restoreState(pollResumeState.getSuperState(), loader);
            for (int i = 0; i < pollResumeState.savedStates.length; i++) {
                PollListView pollListView = getPollListView(i);
                pollListView.onRestoreInstanceState(pollResumeState.savedStates[i]);
            }
        }

        public Parcelable saveState() {
            Parcelable state = super.saveState();
            // BaseSavedState rejects a null superState, so EMPTY_STATE is used when the base
            // adapter saves nothing.
            PollSavedState mProgressSavedState = new PollSavedState(state == null ? View.BaseSavedState.EMPTY_STATE : state);
            ArrayList<Parcelable> states = new ArrayList<Parcelable>();
            for (int i = 0; i < pageViews.size(); i++) {
                PollListView pollListView = getPollListView(i);
                states.add(pollListView.onSaveInstanceState());
            }
            mProgressSavedState.savedStates = states.toArray(new Parcelable[0]);
            return mProgressSavedState;
        }

        public PollListView getPollListView(int index) {
            return ((View) pageViews.get(index)).findViewById(R.id.boardListBox);
        }

        public void setTabTitle(int index, String title) {
            TextView tv = ((View) pageViews.get(index)).findViewById(R.id.description);
            tv.setText(title);
        }
    }

    /**
     * Wraps the pager's own state plus one saved state per page list, stored in page order.
     */
    static class PollSavedState extends View.BaseSavedState {
        Parcelable[] savedStates;

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelableArray(this.savedStates, flags);
        }

        public PollSavedState(Parcelable superState) {
            super(superState);
        }

        private PollSavedState(Parcel in) {
            super(in);
            try {
                // Uses the class loader of PollListSavedState to unparcel the array; a read
                // failure is logged and leaves savedStates null.
                ClassLoader classLoader = PollListView.PollListSavedState.class.getClassLoader();
                this.savedStates = in.readParcelableArray(classLoader);

            } catch (Exception er) {
                AppLog.error(this.toString(), er.getMessage(), er);
            }
        }

        /**
         * Parcelable requires this CREATOR, and it rebuilds the state through the private Parcel
         * constructor.
         */
        public static final Creator<PollSavedState> CREATOR = new Creator<PollSavedState>() {
            public PollSavedState createFromParcel(Parcel in) {
                return new PollSavedState(in);
            }

            public PollSavedState[] newArray(int size) {
                return new PollSavedState[size];
            }
        };
    }
}
