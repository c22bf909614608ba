/*
 * Converts between Big5 double-byte codes and UTF-16 chars using two lookup tables read from raw
 * app resources. The Big5-to-Unicode table and the singleton are built eagerly in the static
 * initializer. The reverse table is built lazily by getUnicodeTable through double-checked locking
 * on a volatile field. Encoding takes two passes: getEncodedLength sizes the array, then
 * encodeInto fills it with one byte per char up to 255 and two bytes above. findUnsupportedChar
 * checks text against the same table before encoding.
 */
package app.ansi;

import android.util.SparseIntArray;

import java.io.IOException;
import java.io.InputStream;

import mong.moptt.App;
import mong.moptt.R;
import mong.moptt.StopWatch;
import support.Assertions;

public class Big5Converter {
    /**
     * Volatile so that a thread seeing a non-null reference also sees the fully built table;
     * initUnicodeTable assigns it only after filling a local.
     */
    static volatile SparseIntArray unicodeToBig5;
    static SparseIntArray big5ToUnicode;
    private static Big5Converter instance;
    
    /**
     * Lead bytes span 0x81–0xFE; trail bytes span 0x40–0x7E and 0xA1–0xFE.
     */
    public static boolean isLeadByte(int byteValue) {
        return byteValue >= 0x81 && byteValue <= 0xfe;
    }

    public static boolean isTrailByte(int byteValue) {
        return (byteValue >= 0x40 && byteValue <= 0x7e) || 
                (byteValue >= 0xa1 && byteValue <= 0xfe);
    }

    static SparseIntArray getUnicodeTable() {
        if (unicodeToBig5 == null) initUnicodeTable();
        return unicodeToBig5;
    }
    
    public static Big5Converter getInstance() {
    	return instance;
    }
    
    static {
		try {
			instance = new Big5Converter();
			AppLog.verbose(Big5Converter.class.toString(), "Begin init B2U");
			big5ToUnicode = new SparseIntArray();
			InputStream inputStream = 
					App.getContext().getResources().openRawResource(R.raw.big5tounicode);
            StopWatch watch = StopWatch.start(); 
			// The resource is a series of 4-byte records holding two little-endian 16-bit values:
			// the Big5 code, then the Unicode char. For example, bytes 34 12 78 56 give key 0x1234
			// and value 0x5678.
			byte[] buffer = new byte[8];
			int b2 = 0, uc = 0;
			while (inputStream.available() > 0) {
			    inputStream.read(buffer, 0, 4);
			    b2 = ((buffer[0 + 1] & 0xFF) << 8) + (buffer[0] & 0xFF);
			    uc = ((buffer[2 + 1] & 0xFF) << 8) + (buffer[2] & 0xFF);
			    big5ToUnicode.append(b2, uc);
			}
			inputStream.close();
			AppLog.verbose(Big5Converter.class.toString(), "Init B2U: spend " + watch.elapsedMillis() + "ms");
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A key missing from the table yields the -1 sentinel, which becomes '?'.
     */
    public static char decodeChar(byte b1, byte b2) {
    	int key = CommonUtils.bytesToInt(new byte[] {b1, b2}),
        uc = big5ToUnicode.get(key, -1);
        if (uc != -1) {
            return (char) uc;
        }
        return '?';
    }

    /**
     * The re-check inside the synchronized method lets only the first caller build the table.
     */
    static synchronized void initUnicodeTable() {
        if (unicodeToBig5 == null) {
            try {
                SparseIntArray table = new SparseIntArray();
                InputStream inputStream = 
                		App.getContext().getResources().openRawResource(R.raw.unicodetobig5);
                StopWatch watch = StopWatch.start();
                byte[] buffer = new byte[8];
                int b2 = 0, uc = 0;
                while (inputStream.available() > 0) {
                    inputStream.read(buffer, 0, 4);
                    b2 = ((buffer[0 + 1] & 0xFF) << 8) + (buffer[0] & 0xFF);
                    uc = ((buffer[2 + 1] & 0xFF) << 8) + (buffer[2] & 0xFF);
                    // Records that map to U+FFFD are skipped; when two Big5 codes share a char,
                    // append falls back to put and the later record wins.
                    if (uc != 0xFFFD) table.append(uc, b2);
                }
                inputStream.close();
                unicodeToBig5 = table;
                AppLog.verbose(Big5Converter.class.toString(), "Init U2B: spend " + watch.elapsedMillis() + "ms");
                
            } catch (IOException e) {
            	// The field stays null, so a later call retries the load.
            	throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Counts two bytes for every char above 255, including unsupported ones, since encodeInto
     * writes two spaces for those; "A" followed by one CJK char gives 3.
     */
    public int getEncodedLength(char[] chars, int start, int charLen) {
        int bytesForChinese = 0;
        for (int i = start; i < start + charLen; i++)
            bytesForChinese += (chars[i] > 255) ? 2 : 1;
            return (bytesForChinese);
    }

	/**
	 * Returns true at the first char above 0xFF, other than U+FE0F, that has no usable mapping,
	 * and stores that code point's text in h.value. At a high surrogate, the substring spans the
	 * whole pair.
	 */
	public static boolean findUnsupportedChar(String text, ValueHolder h)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			if (c != 0xFE0F && c > 0xFF) {
				int r = getUnicodeTable().get(c);
				// The lookup returns 0 for a missing key, so both 0 and U+FFFD mean unsupported.
				if (r == 0xFFFD || r == 0) {
					String s = "";
					try 
					{
						int offset = text.offsetByCodePoints(i, 0),
							cntOffset = text.offsetByCodePoints(i, 1);
						s = text.substring(offset, cntOffset);
					} catch (Exception e) {
						AppLog.error("Big5", e.getMessage(), e);
					}
					h.value = s;
					AppLog.verbose("Big5", "Unsupported char: " + s);
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Returns the number of bytes written; encoded must have room for getEncodedLength bytes from
     * offset.
     */
    public int encodeInto(char[] chars, int start, int charLen, byte[] encoded, int offset) {
        int pos = offset;
        for (int i = start; i < start + charLen; i++) {
            char c = chars[i];
            if (c > 255) {
                // Chinese
            	Assertions.checkHard(c <= 0xffff, "Invalid value " + (int)c);
                int r = getUnicodeTable().get(c);
                if (r == 0xFFFD || r == 0) {
                	// Unsupported character, substitute with two space characters
                	encoded[pos++] = (byte) 32;
                	encoded[pos++] = (byte) 32;
                } else {
                    // The high byte goes first, which in Big5 is the lead byte.
                    encoded[pos++] = (byte) (r >> 8);
                    encoded[pos++] = (byte) (r & 0xFF);
                }
            } else {
		        // English
		        encoded[pos++] = (byte) c;
		    }
        }
        return pos - offset;
    }

    public byte[] encode(String input) {
        char[] inputChars = input.toCharArray();
        int encodeByteSize = this.getEncodedLength(inputChars, 0, inputChars.length);
        byte[] encoded = new byte[encodeByteSize];
        this.encodeInto(inputChars, 0, inputChars.length, encoded, 0);
        return encoded;
    }
}
