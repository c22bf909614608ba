/*
 * A checked exception that carries a login failure message; MoTalkClient reports it through
 * onError2.
 */
package mong.moptt.chat;

public class LoginException extends Exception {
    public LoginException(String msg) {
        super(msg);
    }
}
