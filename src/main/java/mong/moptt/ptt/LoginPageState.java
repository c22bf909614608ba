/*
 * Login page state holding the connection config and the credentials to sign in with.
 */
package mong.moptt.ptt;

import app.connect.ConnectionConfig;

public class LoginPageState extends PageState {

    public ConnectionConfig host;
    public String Username;
    public String Password;

    public LoginPageState(ConnectionConfig host, String username, String password) {
        super(PageType.Login);
        this.host = host;
        this.Username = username;
        this.Password = password;
    }

    /**
     * Returns the host's port number itself.
     */
    public int getHostIndex() {
        int port = host.getPort();
        return port;
    }
}
