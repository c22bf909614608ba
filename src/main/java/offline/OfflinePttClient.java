package offline;

import mong.moptt.ptt.EmailVerifyPage;

/**
 * The client of the foreground (offline) UI mode: the same BBS session, marked so that the
 * screens that check it keep their work local (board search skips the BBS).
 */
public class OfflinePttClient extends EmailVerifyPage {

    public OfflinePttClient() {
        super();
    }

    @Override
    public boolean isForegroundMode() {
        return true;
    }

    @Override
    public boolean isOffline() {
        return true;
    }
}
