/*
 * Base for this package's source-backed streams; the constructor passes source through
 * Preconditions.checkNotNull, with message "source is null", before storing it.
 */
package app.rx.operators;

import checks.Preconditions;
import sources.Source;
import streams.Stream;

/**
 * Holds on to the source.
 */
abstract class SourceObservable extends Stream {

    protected final Source source;

    SourceObservable(Source source) {
        this.source = (Source) Preconditions.checkNotNull(source, "source is null");
    }
}
