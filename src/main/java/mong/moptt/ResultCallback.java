/*
 * Callback with a boolean result step and a separate completion step.
 */
package mong.moptt;

public abstract class ResultCallback {
    public abstract void onResult(final boolean result);
    public abstract void onFinished();
}
