package app.ansi;

/**
 * Receives two untyped values in one call.
 */
public interface PairCallback {
    void accept(Object p1, Object p2);
}
