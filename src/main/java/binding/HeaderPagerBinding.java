/*
 * Home screen header binding that maps four views by id into public fields and, on its first
 * binding pass, pads the toolbar by the window inset. mapBindings fills an array of five slots:
 * slot 0 is the root, and slots 1 to 4 are the ids registered in the static block. The private
 * constructor casts each slot to its field type. A single dirty bit is set at construction and by
 * invalidateAll, and executeBindings consumes it.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.MoPttPageIndicator;
import mong.moptt.view.MoPttPageIndicatorCircle;

/**
 * Binding of layout/main_activity (the home screen): the page titles and dots above the pager.
 * It has no variables; binding only pads the title bar by the status bar inset.
 */
public class HeaderPagerBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        // These indices must match the casts in the private constructor and stay below the slot
        // count of 5 given to mapBindings, or a view lands in the wrong field.
        viewIdToIndex.put(R.id.homeToolbar, 1);
        viewIdToIndex.put(R.id.pageIndicator, 2);
        viewIdToIndex.put(R.id.circlePageIndicator, 3);
        viewIdToIndex.put(R.id.viewPager, 4);
    }

    @NonNull
    public final LinearLayout homeToolbar;
    @NonNull
    public final MoPttPageIndicator pageIndicator;
    @NonNull
    public final MoPttPageIndicatorCircle circlePageIndicator;
    @NonNull
    public final CustomViewPager viewPager;

    /**
     * The value starts with all bits set, and invalidateAll in the constructor then narrows it to
     * the single bit 0x1 this binding uses.
     */
    private long mDirtyFlags = -1L;

    public HeaderPagerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding
                .mapBindings(bindingComponent, root, 5, includedLayouts, viewIdToIndex));
    }

    private HeaderPagerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.homeToolbar = (LinearLayout) bindings[1];
        this.pageIndicator = (MoPttPageIndicator) bindings[2];
        this.circlePageIndicator = (MoPttPageIndicatorCircle) bindings[3];
        this.viewPager = (CustomViewPager) bindings[4];
        ((View) bindings[0]).setTag(null);
        // The root is tagged so that data binding can find this binding again from its view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and clearing happen together under the lock, so a rebind requested during the
        // pass sets the bit again rather than being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The bit is set only by construction and invalidateAll, because no variable exists to set
        // it.
        if ((dirtyFlags & 0x1L) != 0) {
            mong.moptt.extensions.ViewExtensionsKt.applyInsetsPadding(this.homeToolbar, false, true, false, false, false);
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
        // The layout declares no variables, so every id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
