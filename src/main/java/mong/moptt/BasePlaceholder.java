/*
 * Declares an empty abstract base class with no members or behavior.
 */
package mong.moptt;

public abstract class BasePlaceholder {
}
