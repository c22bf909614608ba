package tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.TreeMap;

/**
 * Writes the raw tables read by app.ansi.Big5Converter, made from the JDK's Big5 charset.
 * Each record is 4 bytes: the Big5 code, then the Unicode char, both 16-bit little-endian.
 * big5tounicode holds every two-byte code the charset decodes, sorted by Big5 code;
 * unicodetobig5 holds the code the charset encodes each of those chars to, sorted by char.
 * Not part of the build or the tests; run once by hand from the repository root:
 *   java src/test/java/tools/Big5TableGenerator.java src/main/res/raw
 */
public class Big5TableGenerator {
    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : "src/main/res/raw";
        Charset big5 = Charset.forName("Big5");
        CharsetDecoder decoder = big5.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        CharsetEncoder encoder = big5.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        TreeMap<Integer, Integer> toUnicode = new TreeMap<>();
        TreeMap<Integer, Integer> toBig5 = new TreeMap<>();
        for (int lead = 0x81; lead <= 0xFE; lead++) {
            for (int trail = 0x40; trail <= 0xFE; trail++) {
                if (trail > 0x7E && trail < 0xA1) {
                    continue;
                }
                CharBuffer chars;
                try {
                    chars = decoder.decode(ByteBuffer.wrap(new byte[]{(byte) lead, (byte) trail}));
                } catch (IOException unmapped) {
                    continue;
                }
                if (chars.length() != 1 || chars.charAt(0) == 0xFFFD) {
                    continue;
                }
                char c = chars.charAt(0);
                toUnicode.put(lead << 8 | trail, (int) c);
                ByteBuffer encoded = encoder.encode(CharBuffer.wrap(new char[]{c}));
                toBig5.put((int) c, (encoded.get(0) & 0xFF) << 8 | (encoded.get(1) & 0xFF));
            }
        }
        try (OutputStream out = new FileOutputStream(dir + "/big5tounicode")) {
            for (var e : toUnicode.entrySet()) {
                write(out, e.getKey(), e.getValue());
            }
        }
        try (OutputStream out = new FileOutputStream(dir + "/unicodetobig5")) {
            for (var e : toBig5.entrySet()) {
                write(out, e.getValue(), e.getKey());
            }
        }
        System.out.println(toUnicode.size() + " Big5 codes, " + toBig5.size() + " chars");
    }

    private static void write(OutputStream out, int big5, int unicode) throws IOException {
        out.write(new byte[]{(byte) big5, (byte) (big5 >> 8), (byte) unicode, (byte) (unicode >> 8)});
    }
}
