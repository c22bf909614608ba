/*
 * Empty abstract base class that declares no fields or methods.
 */
package mong.moptt.view;

public abstract class AbstractBase {
}
