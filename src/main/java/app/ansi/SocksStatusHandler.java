/*
 * Handles subnegotiation for option 5. On registration it enables the remote side of option 5. It
 * parses incoming status reports into two byte lists and passes them, sorted, to the onStatusPairs
 * hook.
 */
package app.ansi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.Assertions;

public class SocksStatusHandler extends SubnegotiationHandler {

    @Override
    protected void processSubnegotiation(byte[] commandAndData) {
        // Payloads shorter than two bytes and command codes other than 5 are dropped without
        // logging.
        if (commandAndData.length >= 2) {
            byte commandCode = commandAndData[0];
            byte qualifier = commandAndData[1];

            if (commandCode == 5) {
                if (qualifier == 0) {
                    List yourPairs = new ArrayList();
                    List myPairs = new ArrayList();
                    // After the command and qualifier bytes, the rest is read as two-byte pairs. A
                    // first byte of -5 (0xFB) puts the second byte in myPairs, -3 (0xFD) puts it
                    // in yourPairs, and any other value is logged and skipped. For example, {5, 0,
                    // -5, 1, -3, 3} yields my [1] and yours [3].
                    int i = 2;

                    while (commandAndData.length - i >= 2) {
                        byte pair1 = commandAndData[i];
                        byte pair2 = commandAndData[i + 1];
                        if (pair1 == -5) {
                            myPairs.add(pair2);
                        } else if (pair1 == -3) {
                            yourPairs.add(pair2);
                        } else {
                            logMessage("Unexpected Status first pair byte: " + pair1 + "; second is: " + pair2);
                        }

                        i = i + 2;
                    }

                    // An odd trailing byte ends the loop with one byte left over, so checkHard
                    // receives false.
                    Assertions.checkHard(commandAndData.length - i == 0, "pairs!");
                    logFormat("Received Status: my/remote: [ {0} ]; yours/local: [ {1} ].", new Object[]{
                        TelnetProtocol.join(myPairs), TelnetProtocol.join(yourPairs)});
                    Collections.sort(myPairs);
                    Collections.sort(yourPairs);
                    onStatusPairs(CommonUtils.toByteArray(myPairs), CommonUtils.toByteArray(yourPairs));
                } else {
                    logMessage("Discarding unparsable Status report.");
                }
            } else {
                return;
            }
        }
    }

    @Override
    protected void onRegistered() {
        super.onRegistered();
        getOptions().setRemoteEnabled((byte) 5, true);
    }

    /**
     * Empty hook for subclasses; it receives both arrays already sorted.
     */
    protected void onStatusPairs(byte[] myPairs, byte[] yourPairs) {
    }
}
