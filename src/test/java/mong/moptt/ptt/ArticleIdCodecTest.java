package mong.moptt.ptt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Article file names (M.<seconds>.A.<hex>) and the 8-character article ids made from them. */
public class ArticleIdCodecTest {

    @Test
    public void fileNamePacksKindSecondsAndSuffix() {
        assertEquals((1529300940L << 12) | 0xCEA, ArticleIdCodec.decodeFileName("M.1529300940.A.CEA"));
        assertEquals((1L << 44) | (1483316296L << 12), ArticleIdCodec.decodeFileName("G.1483316296.A"));
        assertEquals(0, ArticleIdCodec.decodeFileName("X.1529300940.A.CEA"));
        assertEquals(0, ArticleIdCodec.decodeFileName("M.1529300940.B.CEA"));
    }

    @Test
    public void idIsEightBase64Digits() {
        assertEquals("00000011", ArticleIdCodec.encodeId(65));
        assertEquals("0000000_", ArticleIdCodec.encodeId(63));
        // 1529300940 << 12 | 0xCEA, six bits a digit from the top.
        assertEquals("1R9qVCpg", ArticleIdCodec.normalizeFileName("M.1529300940.A.CEA"));
    }
}
