/*
 * Stateless TreeWalk child provider that casts each node to Node and returns
 * TreeFunctions.children for it; INSTANCE can be shared.
 */
package app.tree.functions;

import nodes.Node;
import walk.TreeWalk;

class TreeChildrenFunction implements TreeWalk.ChildProvider {
    public static final TreeChildrenFunction INSTANCE = new TreeChildrenFunction();

    public TreeChildrenFunction(){}

    @Override
    public Iterable getChildren(Object node) {
        return TreeFunctions.children((Node) node);
    }
}
