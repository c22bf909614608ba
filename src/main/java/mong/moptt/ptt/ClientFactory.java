/*
 * Builds client objects, each with an id from a shared counter: createClient takes the next number
 * from nextId and hands it to createClientWithId, which picks the class from the connection type
 * (0 gives EmailVerifyPage, anything else BrowseController). extractSequence and composeId pack
 * and unpack a type and a sequence inside one int.
 */
package mong.moptt.ptt;

import app.ptt.BrowseController;

public abstract class ClientFactory {

    public static EmailVerifyPage createClient(int connType, int connMode) {
        // Ids start at 0 and rise by one per call under the class lock, so concurrent callers
        // never get the same value.
        int currentID = nextId();
        return createClientWithId(connType, currentID, connMode);
    }

    public static EmailVerifyPage createClientWithId(int connType, int connID, int connMode) {
        if (connType == 0) {
            return new EmailVerifyPage(connID, connMode);
        } else {
            return new BrowseController(connID);
        }
    }

    public static int nextId() {
        int currentID;
        synchronized (ClientFactory.class) {
            currentID = idCounter;
            idCounter++;
        }
        return currentID;
    }

    private static int idCounter = 0;

    public static int extractSequence(int connId) {
        // Sequence is kept in the low 28 bits.
        return connId & 0xFFFFFFF;
    }

    public static int composeId(int connType, int idSeq) {
        // Connection type in the bits above 28, sequence in the low 28 bits.
        synchronized (ClientFactory.class) {

            // Example: type 1 and sequence 7 give 0x10000007, and extractSequence of that returns
            // 7; a sequence of 2^28 or more spills into the type bits.
            int composedId = (connType << 28) + idSeq;
            return composedId;
        }
    }
}
