/*
 * Checks Big5 decoding of single byte pairs, encoding of whole strings, and the search for
 * characters Big5 cannot hold. It runs under Robolectric so the converter can load its tables from
 * resources.
 */
package app.ansi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mong.moptt.App;

/** Big5 both ways through the raw tables (res/raw/big5tounicode, unicodetobig5). */
@RunWith(RobolectricTestRunner.class)
public class Big5ConverterTest {

    @Test
    public void decodesBig5Pairs() {
        assertEquals('一', Big5Converter.decodeChar((byte) 0xA4, (byte) 0x40));
        assertEquals('批', Big5Converter.decodeChar((byte) 0xA7, (byte) 0xE5));
        // A pair the table lacks decodes to '?'.
        assertEquals('?', Big5Converter.decodeChar((byte) 0x81, (byte) 0x40));
    }

    @Test
    public void encodesTextAndMarksWhatBig5Lacks() {
        assertArrayEquals(new byte[]{'A', (byte) 0xA4, (byte) 0xA4, (byte) 0xA4, (byte) 0xE5},
                Big5Converter.getInstance().encode("A中文"));
        // A character with no Big5 code is encoded as two space bytes.
        assertArrayEquals(new byte[]{' ', ' '}, Big5Converter.getInstance().encode("丂"));

        ValueHolder<String> unsupported = new ValueHolder<>();
        // findUnsupportedChar returns false when every character has a code. On a hit it stores
        // the whole character in the holder; here that character is a surrogate pair.
        assertFalse(Big5Converter.findUnsupportedChar("推文", unsupported));
        assertTrue(Big5Converter.findUnsupportedChar("推😀文", unsupported));
        assertEquals("😀", unsupported.value);
    }
}
