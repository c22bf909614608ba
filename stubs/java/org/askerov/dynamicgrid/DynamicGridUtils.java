/*
 * Stand-in for org.askerov.dynamicgrid.DynamicGridUtils (DynamicGrid library, not served by the
 * registry).
 */
package org.askerov.dynamicgrid;

import java.util.List;

public class DynamicGridUtils {
    /** Moves the element at indexFrom to indexTo, shifting the ones between. */
    @SuppressWarnings("unchecked")
    public static void reorder(List list, int indexFrom, int indexTo) {
        Object obj = list.remove(indexFrom);
        list.add(indexTo, obj);
    }
}
