package app.ansi;

/**
 * Telnet command bytes (RFC 854), as signed bytes so they compare with the bytes read.
 */
public abstract class CommandConsts {
	public static final byte SE = (byte) 240;
	public static final byte SB = (byte) 250;
	public static final byte WILL = (byte) 251;
	public static final byte WONT = (byte) 252;
	public static final byte DO = (byte) 253;
	public static final byte DONT = (byte) 254;
	public static final byte IAC = (byte) 255;
}
