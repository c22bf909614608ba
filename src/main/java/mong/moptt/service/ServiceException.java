/*
 * Service-layer error that carries only a message, passed on to BridgeException.
 */
package mong.moptt.service;

import app.ansi.BridgeException;

public class ServiceException extends BridgeException {

    private static final long serialVersionUID = -8744743602480125008L;

    public ServiceException(String message) {
        super(message);
    }

}
