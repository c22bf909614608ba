/*
 * Another source wrapper with no state beyond the inherited source.
 */
package app.rx.operators;

import sources.Source;

public final class DirectSourceObservable extends SourceObservable {
    public DirectSourceObservable(Source source) {
        super(source);
    }
}
