/*
 * Holds four typed views of one layout as final fields, so callers reach them without id lookups.
 * The concrete binding casts them from the slots mapBindings fills and hands them to this
 * constructor.
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import mong.moptt.view.BoardListBox;

public abstract class BoardListBindingBase extends ViewDataBinding {

    @SuppressWarnings({"unused"})
    @NonNull
    public final  TextView boardNameText;
    @NonNull
    public final  BoardListBox boardList;
    @NonNull
    public final  TextView boardCountText;
    @NonNull
    public final  LinearLayout boardContainer;

    /**
     * localFieldCount is the number of observable fields the binding tracks and goes straight to
     * ViewDataBinding; the subclass shown passes 0.
     */
    protected BoardListBindingBase(Object bindingComponent, View root, int localFieldCount,
         TextView boardNameText, BoardListBox boardList, TextView boardCountText,
         LinearLayout boardContainer) {
        super( bindingComponent, root, localFieldCount);
        this.boardNameText = boardNameText;
        this.boardList = boardList;
        this.boardCountText = boardCountText;
        this.boardContainer = boardContainer;
    }

}
