/*
 * Declares an empty abstract base class with no state or behavior of its own.
 */
package mong.moptt.view;

public abstract class ViewBase {
}
