package events;

/**
 * Posted by MoPttActivity when the screen orientation changed (Configuration.ORIENTATION_*).
 */
public class ScreenOrientationEvent {
    public final int orientation;

    public ScreenOrientationEvent(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
