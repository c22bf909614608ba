package app.ansi;

import markers.CollectionMarker;

/**
 * Minimal indexed sequence: positional get, size, toArray and iteration.
 */
public interface IndexedCollection extends Iterable, CollectionMarker {
    public Object get(int index);
    public int size();
    public Object[] toArray(Object[] array);
}
