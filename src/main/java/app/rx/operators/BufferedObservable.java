/*
 * Holds a source plus buffer settings (bufferSize, delayError, eagerFlush and a scheduler
 * callback) in package-visible final fields set once; the null check on source happens in
 * SourceObservable.
 */
package app.rx.operators;

import functions.Callback;
import sources.Source;

public final class BufferedObservable extends SourceObservable {

    final int bufferSize;

    final boolean delayError;

    final boolean eagerFlush;

    final Callback scheduler;

    public BufferedObservable(
        Source source,
        int bufferSize,
        boolean delayError,
        boolean eagerFlush,
        Callback scheduler) {
        super(source);
        this.bufferSize = bufferSize;
        this.delayError = delayError;
        this.eagerFlush = eagerFlush;
        this.scheduler = scheduler;
    }

}
