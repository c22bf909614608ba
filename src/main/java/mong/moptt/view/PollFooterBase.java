/*
 * Empty abstract base type; it declares no fields, methods or constructors of its own.
 */
package mong.moptt.view;

abstract public class PollFooterBase {
}
