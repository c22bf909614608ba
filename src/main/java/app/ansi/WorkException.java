/*
 * A BridgeException subtype that adds no fields or behavior.
 */
package app.ansi;

public class WorkException extends BridgeException {
	private static final long serialVersionUID = 402779834774640215L;
}
