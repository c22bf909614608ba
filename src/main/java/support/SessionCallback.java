package support;

/**
 * Told whether the BBS session was checked and with what message (SessionManager.checkSession).
 */
public interface SessionCallback {
    void invoke(Object validated, Object message);
}
