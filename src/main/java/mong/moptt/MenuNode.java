/*
 * Holds one node of a menu tree: an integer id, a title, and an optional array of child nodes,
 * which stays null when the two-argument constructor is used.
 */
package mong.moptt;

class MenuNode
{
    int id;
    CharSequence title;
    MenuNode[] children;
    MenuNode(int id, CharSequence title) {
        super();
        this.id = id;
        this.title = title;
    }
    MenuNode(int id, CharSequence title, MenuNode[] children) {
        this(id, title);
        this.children = children;
    }
}
