/*
 * Runtime exception carrying a public error code and a flag saying whether its message may be
 * shown to the user.
 */
package app.ansi;

public class UserFacingException extends RuntimeException implements Describable {
    private static final long serialVersionUID = -857570396888646701L;

    private String mUserErrorMessage = null;
    private boolean mShowMessageToUser;
    
    public String code;

    public UserFacingException(String log, String code, boolean showMessageToUser) {
        super(log);
        this.code = code;
        mShowMessageToUser = showMessageToUser;
        
        // The log text doubles as the user message only when showing is allowed; otherwise
        // describe() returns null.
        if (mShowMessageToUser) {
            mUserErrorMessage = log;
        }
    }
    
    @Override
    public String describe() {
        return mUserErrorMessage;
    }

    public boolean shouldShowMessageToUser() {
        return mShowMessageToUser;
    }
}
