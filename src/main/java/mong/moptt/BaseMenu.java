/*
 * Declares an empty abstract base type with no members or behavior.
 */
package mong.moptt;

public abstract class BaseMenu {
}
