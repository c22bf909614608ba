/*
 * Declares an empty abstract class with no fields or methods.
 */
package mong.moptt.view;

public abstract class PlaceholderBase {
}
