/*
 * Stand-in for the tutorial-overlay library's ContentConfig (a Spotlight/GuideView-style
 * library that the registry does not serve): the title, text, colour and place of a tip.
 */
package spotlight;

import android.view.Gravity;
import android.view.animation.Animation;

public class ContentConfig {
    CharSequence title;
    CharSequence text;
    int accentColor = 0xFFFFFFFF;
    int gravity = Gravity.BOTTOM;
    Animation animation;

    public ContentConfig setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ContentConfig setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public ContentConfig setAccentColor(int color) {
        this.accentColor = color;
        return this;
    }

    public ContentConfig setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ContentConfig setAnimation(Animation animation) {
        this.animation = animation;
        return this;
    }
}
