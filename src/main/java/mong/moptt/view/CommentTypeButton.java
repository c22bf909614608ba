package mong.moptt.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import mong.moptt.ptt.CommentVoteType;

/**
 * One comment type (推 / 噓 / →) in the comment dialog. The type comes from the view's id
 * (button_push, button_boo, button_arrow); the selected state is drawn by the background selector.
 */
public class CommentTypeButton extends AppCompatTextView {

    public CommentTypeButton(Context context) {
        super(context);
    }

    public CommentTypeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentTypeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CommentVoteType getCommentType() {
        int id = getId();
        if (id == mong.moptt.R.id.button_push)
            return CommentVoteType.Push;
        if (id == mong.moptt.R.id.button_boo)
            return CommentVoteType.Boo;
        return CommentVoteType.Comment;
    }

    public String getTypeLabel() {
        switch (getCommentType()) {
            case Push:
                return "推文 (推)";
            case Boo:
                return "推文 (噓)";
            default:
                return "推文 (→)";
        }
    }
}
