/*
 * Builds a clickable tile that shows one board's display name and description, inflated from a
 * layout and centered inside a frame of fixed width. The constructor must call initViews before
 * the setters, because they write to the text views that initViews looks up. The press feedback
 * runs only when the pressed state actually flips.
 */
package mong.moptt.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mong.moptt.R;
import mong.moptt.ptt.Board;

public class BoardItemView extends FrameLayout {

    private TextView nameText;
    private TextView descriptionText;
    private View contentView;
    private Board board;

    public BoardItemView(Context context, Board board) {
        super(context);
        initViews();
        this.board = board;
        setName(board.getDisplayName());
        setDescription(board.Description);
        setClickable(true);
    }

    public Board getBoard() {
        return board;
    }

    /**
     * Inflates without attaching so the layout's own params are kept, then adds the content and
     * sizes this frame to the quick-board width with wrapped height. Because the parent passed to
     * inflate is this FrameLayout, the content's params are FrameLayout params, which the code
     * then centers.
     */
    void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.view_board_item, this, false);
        nameText = contentView.findViewById(R.id.text_view_name);
        descriptionText = contentView.findViewById(R.id.text_view_description);
        addView(contentView);

        int width = getResources().getDimensionPixelSize(R.dimen.quick_board_item_width);
        setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(layoutParams);
    }

    public void setDescription(String description) {
        descriptionText.setText(description);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Compared before super.setPressed updates the state, so repeated calls with the same
        // value skip PressFeedback.
        boolean isNewStateReal = pressed != isPressed();
        super.setPressed(pressed);

        if (isNewStateReal)
            PressFeedback.apply(this, pressed);
    }

}
