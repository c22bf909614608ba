package offline;

import app.ptt.BrowseController;

/**
 * The client of the foreground (offline) UI mode, the guest mode of server 5: a session over the
 * BBS's web site, marked so that the screens that check it keep their work local (board search
 * skips the BBS).
 */
public class OfflinePttClient extends BrowseController {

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
