package mong.moptt.view;

import android.view.View;

/**
 * The look of a pressed tile or row: it shrinks a little and dims while pressed.
 */
public final class PressFeedback {
    private PressFeedback() {
    }

    public static void apply(View view, boolean pressed) {
        view.animate().cancel();
        view.animate()
                .scaleX(pressed ? 0.95f : 1f)
                .scaleY(pressed ? 0.95f : 1f)
                .alpha(pressed ? 0.8f : 1f)
                .setDuration(pressed ? 80 : 150)
                .start();
    }
}
