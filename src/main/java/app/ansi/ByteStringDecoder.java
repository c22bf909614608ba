/*
 * Maps each byte to the char of equal unsigned value, one per byte; decode sizes its array with
 * countChars, then fills it with copyAsChars.
 */
package app.ansi;

// Decodes bytes one-to-one into chars.
public class ByteStringDecoder {
	private static ByteStringDecoder instance = new ByteStringDecoder();

	public static ByteStringDecoder getInstance() {
		return instance;
	}

	public int countChars(byte[] buffer, int offset, int count) {
		return count;
	}

	public int copyAsChars(byte[] buffer, int offset, int count, char[] charBuffer,
			int charOffset) {
		for (int i = offset; i < offset + count; i++, charOffset++) {
			// The 0xFF mask stops sign extension, so byte -1 becomes char 255.
			charBuffer[charOffset] = (char) (buffer[i] & 0xFF);
		}

		return count;
	}

	public String decode(byte[] buffer, int offset, int count) {
		char[] chars = new char[this.countChars(buffer, offset, count)];
		this.copyAsChars(buffer, offset, count, chars, 0);
		return String.valueOf(chars);
	}
}
