/*
 * Binds a layout whose root is a RelativeLayout to four typed child views held by
 * BoardListBindingBase, and has no data variables. The public constructor walks the inflated view
 * tree once through ViewDataBinding.mapBindings. The private constructor casts the resulting slots
 * into the base fields and calls invalidateAll, which schedules one pass. That pass,
 * executeBindings, only applies inset padding to the root. No method here raises a dirty bit
 * except invalidateAll, so later passes happen only after another invalidateAll.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.view.BoardListBox;

public class BoardListBinding extends BoardListBindingBase  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Keys are view ids and values are slot indices in the array mapBindings returns; slot 0, not
     * listed here, holds the root layout cast in the constructor.
     */
    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        viewIdToIndex.put(2131362719, 1);
        viewIdToIndex.put(2131362718, 2);
        viewIdToIndex.put(2131362074, 3);
        viewIdToIndex.put(2131362341, 4);
    }
    // views
    @NonNull
    private final RelativeLayout rootLayout;

    /**
     * Starts with every bit set; the constructor's invalidateAll replaces this with the single bit
     * 0x1 this class uses.
     */
    private long mDirtyFlags = -1L;

    public BoardListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding
                .mapBindings(bindingComponent, root, 5, includedLayouts, viewIdToIndex));
    }

    /**
     * Passes 0 as localFieldCount because there are no observable fields to track; slot order here
     * must match the base constructor's parameter order.
     */
    private BoardListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (TextView) bindings[3]
                , (BoardListBox) bindings[4]
                , (TextView) bindings[2]
                , (LinearLayout) bindings[1]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the flags under the lock means a request made while this pass runs
        // sets fresh bits for the next pass instead of being wiped.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {

            ViewExtensionsKt.applyInsetsPadding(this.rootLayout, true, true, true, false, false);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        super.requestRebind();
    }

    /**
     * No variables exist in this layout, so every id is reported as not handled.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
