/*
 * As a BridgeException, it skips ContextWorker's not-ready retry dialog.
 */
package app.ansi;

public class WorkAbortException extends BridgeException {
	private static final long serialVersionUID = 8572221510531091303L;
}
