/*
 * Adapts OutputStream writes onto sendData, so IAC bytes in outgoing data are doubled; write(int)
 * keeps only the low eight bits.
 */
package app.ansi;

import java.io.IOException;
import java.io.OutputStream;

public class TelnetOutputStream extends OutputStream {
	TelnetOptions protocol;

	public TelnetOutputStream(TelnetOptions protocol) {
		this.protocol = protocol;
	}

	@Override
	public void write(int b) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = (byte) b;
		this.protocol.sendData(buf, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.protocol.sendData(b, off, len);
	}
}
