/*
 * Bridge exception for session recovery failures; it is built either from a message or by wrapping
 * a cause under a fixed message.
 */
package app.ansi;

public class SessionRecoveryException extends BridgeException {
	private static final long serialVersionUID = 704229905438583088L;

	public SessionRecoveryException(String detailMessage) {
		super(detailMessage);
	}

    public SessionRecoveryException(Exception e) {
    	super("回復過程發生一些錯誤，請嘗試重新登入", e);
    }
}
