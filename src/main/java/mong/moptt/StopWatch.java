/*
 * Measures elapsed wall-clock milliseconds by adding the span since the last resume to the total
 * banked by pauses; start() returns a watch that is already running.
 */
package mong.moptt;

public class StopWatch {
    long startTime = 0;
    long accumulated = 0;
    boolean running = false;
    boolean paused = false;

    public static StopWatch start() {
        StopWatch watch = new StopWatch();
        watch.resume();
        return watch;
    }

    public long elapsedMillis() {
        if (running) {
            return System.currentTimeMillis() - startTime + accumulated;
        } else {
            return accumulated;
        }
    }

    public void reset() {
        accumulated = 0;
        running = false;
    }

    public void resume() {
        // Only a watch that is neither paused nor running starts from zero, so resuming after a
        // reset or on a new watch clears the banked total.
        if (!paused && !running) accumulated = 0;
        startTime = System.currentTimeMillis();
        running = true;
        paused = false;
    }

    public void pause() {
        accumulated = this.elapsedMillis();
        running = false;
        paused = true;
    }
}
