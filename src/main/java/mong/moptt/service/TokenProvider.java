/*
 * Returns the function server from the shared server list as the token.
 */
package mong.moptt.service;

import mong.moptt.ServerList;

public abstract class TokenProvider {

    public static String getToken() {
        return ServerList.getInstance().getFunctionServer();
    }
}
