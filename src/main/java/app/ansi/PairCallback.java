package app.ansi;

/**
 * Receives two values in one call; callers that give no type arguments get two Objects.
 */
public interface PairCallback<A, B> {
    void accept(A p1, B p2);
}
