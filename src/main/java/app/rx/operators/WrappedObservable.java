/*
 * A Stream that stores a Producer as its upstream, fixed at construction.
 */
package app.rx.operators;

import streams.Producer;
import streams.Stream;

public final class WrappedObservable extends Stream {

    private final Producer upstream;

    public WrappedObservable(Producer upstream) {
        this.upstream = upstream;
    }

}
