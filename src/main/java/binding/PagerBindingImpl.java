/*
 * Binds the poll pager layout's views once. The constructor maps the tagged views into an array by
 * id, hands them to the base class, and calls invalidateAll, which sets the one dirty bit and asks
 * for a rebind. executeBindings then clears the bits under the lock and, if bit 0x1 was set, pads
 * the header. Nothing else sets that bit, so the padding runs again only after another
 * invalidateAll.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.HeaderBackgroundView;
import mong.moptt.view.MoPttPageIndicator;
import mong.moptt.view.MoPttPageIndicatorCircle;

/**
 * Binding of layout/poll_list_activity (the poll pager). It has no variables; binding only pads
 * the header by the status bar inset.
 */
public class PagerBindingImpl extends PagerBindingBase {

    /**
     * Gives the slot for each bound view id in the array that mapBindings fills; slot 0 is the
     * root, so these run from 1 to 5.
     */
    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        viewIdToIndex.put(R.id.headerBackground, 1);
        viewIdToIndex.put(R.id.pager_indicator, 2);
        viewIdToIndex.put(R.id.circlePageIndicator, 3);
        viewIdToIndex.put(R.id.title_text, 4);
        viewIdToIndex.put(R.id.pager, 5);
    }

    /**
     * Dirty bits, of which only 0x1 is used; invalidateAll narrows the all-ones start value to it.
     */
    private long mDirtyFlags = -1L;

    public PagerBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus the five ids above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, viewIdToIndex));
    }

    private PagerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (LinearLayout) bindings[0], (HeaderBackgroundView) bindings[1],
                (MoPttPageIndicator) bindings[2], (MoPttPageIndicatorCircle) bindings[3],
                (TextView) bindings[4], (CustomViewPager) bindings[5]);
        // The root's tag is cleared before setRootTag records this binding on it.
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and clearing under one lock means an invalidateAll that races this pass keeps
        // its bit for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            mong.moptt.extensions.ViewExtensionsKt.applyInsetsPadding(this.headerBackground, false, true, false, false, false);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Rejects every id, as this layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
