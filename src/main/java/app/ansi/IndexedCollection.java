/*
 * Collection contract with positional get, size, copy into an array and iteration, marked for
 * Kotlin.
 */
package app.ansi;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface IndexedCollection extends Iterable, KMappedMarker {
    public Object get(int index);
    public int size();
    public Object[] toArray(Object[] array);
}
