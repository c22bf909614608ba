/*
 * TreeWalk child provider that casts each node to MemberNode and returns
 * TreeFunctions.filteredChildren for it, passing along the includeHidden flag fixed at
 * construction.
 */
package app.tree.functions;

import nodes.MemberNode;
import walk.TreeWalk;

class FilteredChildrenFunction implements TreeWalk.ChildProvider {

    private final boolean includeHidden;

    public FilteredChildrenFunction(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    @Override
    public Iterable getChildren(Object node) {
        return TreeFunctions.filteredChildren(includeHidden, (MemberNode) node);
    }
}
