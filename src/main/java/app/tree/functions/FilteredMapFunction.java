/*
 * Function1 that casts its argument to MemberNode and maps it with TreeFunctions.mapMember, using
 * the includeHidden flag given at construction.
 */
package app.tree.functions;

import kotlin.jvm.functions.Function1;

import nodes.MemberNode;

class FilteredMapFunction implements Function1 {

    private final boolean includeHidden;

    public FilteredMapFunction(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    @Override
    public Object invoke(Object node) {
        return TreeFunctions.mapMember(includeHidden, (MemberNode) node);
    }
}
