/*
 * Stand-in for the tutorial-overlay library's TargetConfig (not served by the registry): how
 * the highlighted view is drawn (shape, overlay colour).
 */
package spotlight;

import android.view.animation.Animation;

public class TargetConfig {
    public enum Shape {
        CIRCLE, RECTANGLE, ROUNDED_RECTANGLE
    }

    Shape shape = Shape.CIRCLE;
    int overlayColor = 0xC0000000;
    Animation animation;

    public TargetConfig setShape(Shape shape) {
        this.shape = shape;
        return this;
    }

    public TargetConfig setOverlayColor(int color) {
        this.overlayColor = color;
        return this;
    }

    public TargetConfig setAnimation(Animation animation) {
        this.animation = animation;
        return this;
    }
}
