/*
 * Wraps a source with no extra state; the null check happens in SourceObservable.
 */
package app.rx.operators;

import sources.Source;

public final class CachedSourceObservable extends SourceObservable {

    public CachedSourceObservable(Source source) {
        super(source);
    }
}
