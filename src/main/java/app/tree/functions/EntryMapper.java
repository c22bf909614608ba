/*
 * Function1 adapter that casts its argument to Entry and delegates to TreeFunctions.mapEntry;
 * INSTANCE is a ready shared instance.
 */
package app.tree.functions;

import kotlin.jvm.functions.Function1;

import nodes.Entry;

class EntryMapper implements Function1 {
    public static final EntryMapper INSTANCE = new EntryMapper();

    public EntryMapper(){}

    @Override
    public Object invoke(Object entry) {
        return TreeFunctions.mapEntry((Entry) entry);
    }
}
