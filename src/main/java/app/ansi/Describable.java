/*
 * Declares one method that returns a text description of its implementer.
 */
package app.ansi;

public interface Describable {
	String describe();
}
