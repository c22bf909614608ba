package app.connect;

import java.io.ByteArrayOutputStream;

/**
 * Strips Telnet command sequences (IAC ...) from the inbound byte stream.
 */
public final class TelnetInputFilter {
    private static final int TELNET_IAC = 255;

    private static final int DO = 253;
    private static final int WILL = 251;

    private static final int SE = 240;

    private static final int SB = 250;

    // 0: data, 1: after IAC, 2: option byte, 3: inside subnegotiation, 4: IAC inside subnegotiation
    private int state = 0;

    private static boolean hasIac(byte[] data) {
        for (byte ib : data) {
            if ((ib & 0xff) == TELNET_IAC) return true;
        }
        return false;
    }

    /**
     * Filters telnet command sequences from a byte array.
     *
     * @param data a byte array containing the raw data.
     * @return a byte array with telnet command sequences stripped out.
     */
    public byte[] filter(byte[] data) {
        // Fast path: no IAC byte anywhere and not mid-sequence -> pass through
        // unchanged (no allocation).
        if (state == 0 && !hasIac(data)) return data;

        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
        int op;

        for (byte ib : data) {
            op = ib & 0xff;
            switch (state) {
                case 0:
                    if (op == TELNET_IAC) state = 1;
                    else output.write(op);
                    break;
                case 1:
                    if (op == TELNET_IAC) {
                        output.write(op); // IAC IAC is a literal 0xff
                        state = 0;
                    } else if (op == WILL || op == DO || op == 252 /*WONT*/ || op == 254 /*DONT*/) {
                        state = 2;
                    } else if (op == SB) {
                        state = 3;
                    } else {
                        state = 0; // GA, etc.
                    }
                    break;

                case 2:
                    state = 0;
                    break;
                case 3:
                    if (op == TELNET_IAC) state = 4;
                    break;
                case 4:
                    if (op == SE) state = 0;
                    else state = 3;
                    break;
            }

        }

        return output.toByteArray();
    }
}
