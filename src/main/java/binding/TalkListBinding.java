/*
 * Binds a layout's seven child views, among them a TalkListView and an EditText, to
 * TalkListBindingBase fields, and has no data variables. The public constructor maps the view tree
 * once through mapBindings with eight slots. The private constructor casts slots 1 to 7 into the
 * base, keeps slot 0 as the root RelativeLayout and calls invalidateAll. The resulting pass only
 * applies inset padding to the root. Since only invalidateAll raises the dirty bit, any later pass
 * needs another invalidateAll.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.chat.TalkListView;
import mong.moptt.extensions.ViewExtensionsKt;

public class TalkListBinding extends TalkListBindingBase  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Keys are view ids and values are slots 1 to 7; slot 0 is the root layout, which is not
     * listed here.
     */
    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        viewIdToIndex.put(2131362224, 1);
        viewIdToIndex.put(2131362719, 2);
        viewIdToIndex.put(2131362718, 3);
        viewIdToIndex.put(2131362130, 4);
        viewIdToIndex.put(2131362129, 5);
        viewIdToIndex.put(2131362587, 6);
        viewIdToIndex.put(2131361992, 7);
    }
    // views
    @NonNull
    private final RelativeLayout rootLayout;

    /**
     * Starts with every bit set until the constructor's invalidateAll sets exactly 0x1.
     */
    private long mDirtyFlags = -1L;

    public TalkListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding
                .mapBindings(bindingComponent, root, 8, includedLayouts, viewIdToIndex));
    }

    private TalkListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (TalkListView) bindings[7]
                , (TextView) bindings[5]
                , (LinearLayout) bindings[4]
                , (View) bindings[1]
                , (EditText) bindings[6]
                , (TextView) bindings[3]
                , (LinearLayout) bindings[2]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Snapshot and reset under the lock, so an invalidateAll that runs during this pass
        // schedules another one instead of being erased.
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

    /**
     * Assigning rather than OR-ing 0x1 is enough, since 0x1 is the only bit this class uses.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        super.requestRebind();
    }

}
