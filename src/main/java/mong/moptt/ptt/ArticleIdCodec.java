package mong.moptt.ptt;

/**
 * Converts PTT file names (e.g. M.1529300940.A.CEA) to 8-character article IDs.
 */
public abstract class ArticleIdCodec {
    /**
     * Writes id as eight base-64 digits, most significant first, so only the low 48 bits are kept
     * and short values are padded with '0'. Example: 65 gives "00000011".
     */
    public static String encodeId(long id) {
        char[] r = new char[8];

        char[] charlist = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray(); // 64

        long length = (long) charlist.length;

        for (int i = r.length - 1; i >= 0; i--) {
            long digit = id % length;
            r[i] = charlist[(int) digit];
            id = id / length;
        }

        return new String(r);
    }

    /**
     * Normalize file name like "M.1592063998.A.7E2" to its 8-character ID
     */
    public static String normalizeFileName(String filename) {
        return encodeId(decodeFileName(filename));
    }

    /**
     * Decode file name into numeric article ID.
     * <p>
     * file name like M.1529300940.A.CEA or G.1483316296.A
     */
    public static long decodeFileName(String filename) {
        // Bit layout: bit 44 is 1 for 'G' and 0 for 'M', bits 12 to 43 hold the seconds, bits 0 to
        // 11 the low 12 bits of the hex suffix. "M.1529300940.A.CEA" gives (1529300940 << 12) |
        // 0xCEA; "G.1483316296.A" gives (1 << 44) | (1483316296 << 12). Any other leading letter
        // or layout returns 0. filename must be non-null and non-empty, and a non-numeric
        // timestamp or suffix throws NumberFormatException.
        long id = 0, file_identity = 0;

        char[] chars = filename.toCharArray();

        if (chars[0] != 'M') {
            if (chars[0] == 'G') {
                file_identity = 1;
            } else {
                return 0;
            }
        }

        String filename2 = new String(chars, 2, chars.length - 2);

        if (chars[1] != '.')
            return 0;

        int idx = filename2.indexOf('.');

        long timestamp_sec = Long.parseLong(filename2.substring(0, idx));

        // idx is an index into filename2, which starts two characters later, so chars[idx + 2] is
        // the dot after the timestamp.
        if (chars[idx + 2] != '.' || chars[idx + 3] != 'A') {
            return 0;
        }

        long counter_nanosecond = 0;

        // The hex suffix after ".A" is optional
        if (idx + 4 < chars.length && chars[idx + 4] == '.') {
            String hexstr = new String(chars, idx + 5, chars.length - idx - 5);
            counter_nanosecond = Long.parseLong(hexstr, 16);
        }

        id = (file_identity << 44) | (timestamp_sec << 12) |
                (counter_nanosecond & 0x0FFF);

        return id;
    }
}
