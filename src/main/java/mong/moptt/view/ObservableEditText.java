/*
 * Records where an EditText's selection stood when its focus changed, on gaining and on losing
 * focus, and exposes those two offsets through getters for later reading.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class ObservableEditText extends EditText {

    int selectionStartOnFocus = 0;
    int selectionEndOnFocus = 0;

    public int getSelectionEndOnFocus() {
        return selectionEndOnFocus;
    }

    public int getSelectionStartOnFocus() {
        return selectionStartOnFocus;
    }

    public ObservableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {

        // Read before super.onFocusChanged, so the stored offsets reflect the selection as it was
        // before the superclass reacts to the focus change.
        selectionStartOnFocus = getSelectionStart();
        selectionEndOnFocus = getSelectionEnd();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

}
