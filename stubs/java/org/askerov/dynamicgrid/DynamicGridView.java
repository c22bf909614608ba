/*
 * Stand-in for org.askerov.dynamicgrid.DynamicGridView (DynamicGrid library, not served by the
 * registry): a GridView whose items can be dragged to a new place while in edit mode.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {
    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean editMode;
    private int dragPosition = AdapterView.INVALID_POSITION;
    private OnDropListener onDropListener;
    private OnDragListener onDragListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener listener) {
        onDropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Enters edit mode with the item at position picked up. */
    public void startEditMode(int position) {
        editMode = true;
        dragPosition = position;
        if (onDragListener != null && position != AdapterView.INVALID_POSITION) {
            onDragListener.onDragStarted(position);
        }
    }

    public void startEditMode() {
        startEditMode(AdapterView.INVALID_POSITION);
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = AdapterView.INVALID_POSITION;
    }

    private BaseDynamicGridAdapter gridAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof BaseDynamicGridAdapter ? (BaseDynamicGridAdapter) adapter : null;
    }

    /**
     * Moves the adapter item as soon as the finger enters another cell and draws nothing under the
     * finger, whereas the DynamicGrid view lifts a floating image of the dragged cell and animates
     * the other cells into place.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode) {
            return super.onTouchEvent(ev);
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = position;
                if (onDragListener != null && position != AdapterView.INVALID_POSITION) {
                    onDragListener.onDragStarted(position);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                BaseDynamicGridAdapter adapter = gridAdapter();
                if (adapter != null && dragPosition != AdapterView.INVALID_POSITION
                        && position != AdapterView.INVALID_POSITION && position != dragPosition) {
                    adapter.reorderItems(dragPosition, position);
                    if (onDragListener != null) {
                        onDragListener.onDragPositionsChanged(dragPosition, position);
                    }
                    dragPosition = position;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = AdapterView.INVALID_POSITION;
                if (onDropListener != null) {
                    onDropListener.onActionDrop();
                }
                return true;
        }
        return true;
    }
}
