package app.rx.operators;

import functions.Receiver;
import sources.Source;

/**
 * Implements Receiver so that the same object also serves as its own receiver.
 */
public final class SelfObservable extends SourceObservable implements Receiver {

    // this instance acts as its own receiver
    final Receiver self = this;

    public SelfObservable(Source source) {
        super(source);
    }
}
