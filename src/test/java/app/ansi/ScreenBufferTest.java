/*
 * Tests push bytes straight into a ScreenBuffer and read back lines, cells and styles, with one
 * test also running a LineWatcher over it. Strings go through ISO-8859-1, so each char below
 * U+0100 becomes one byte of the same value, letting escapes and raw Big5 bytes be written inline.
 */
package app.ansi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mong.moptt.App;

/** The terminal screen: cursor moves, colours, erase, Big5 text and sequences split across reads, the bottom error read whole. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBufferTest {
    /**
     * JUnit builds a new instance per test method, so each test starts from a fresh screen.
     */
    ScreenBuffer screen = new ScreenBuffer(true);

    void push(String ascii) {
        byte[] b = ascii.getBytes(StandardCharsets.ISO_8859_1);
        screen.pushBytes(b, 0, b.length);
    }

    @Test
    public void movesCursorAndKeepsColours() {
        // The home move and '>' overwrite 'H'. The 'i' keeps bright colour 3, and '!' after the
        // reset has colour 7, not bright. The two bytes at row 3, column 5 show as 中.
        push("\033[2J\033[1;33mHi\033[m!\033[3;5H\u00a4\u00a4\r\nx\033[H>");
        assertEquals(">i!", screen.getLine(0).substring(0, 3));
        assertEquals("    中", screen.getLine(2).substring(0, 5));
        assertEquals("x", screen.getLine(3).substring(0, 1));
        TerminalCell i = screen.getCells()[1];
        assertTrue(i.getStyle().bright);
        assertEquals(3, i.getStyle().color);
        assertFalse(screen.getCells()[2].getStyle().bright);
        assertEquals(7, screen.getCells()[2].getStyle().color);
    }

    @Test
    public void erasesToLineEndAndScreen() {
        // The cursor goes to row 1, column 3, and ESC[K erases from there to the line end, leaving
        // "ab". Row 2 is untouched.
        push("abcdef\r\nsecond\033[1;3H\033[K");
        assertEquals("ab", screen.getLine(0).trim());
        assertEquals("second", screen.getLine(1).trim());
        push("\033[2J");
        assertEquals("", screen.getText().trim());
    }

    @Test
    public void sequenceSplitAcrossReadsIsJoined() {
        // Joined, the pieces form ESC[1;31m, giving colour 1, and ESC[2;1H, moving S to row 2.
        push("\033[1;3");
        push("1mR\033[");
        push("2;1HS");
        assertEquals("R", screen.getLine(0).trim());
        assertEquals(1, screen.getCells()[0].getStyle().color);
        assertEquals("S", screen.getLine(1).trim());
    }

    @Test
    public void bottomErrorIsReadWholeWhenItComesInPieces() {
        List<String> read = new ArrayList<>();
        LineWatcher.watchBottomError(screen, read::add).start();
        byte[] b = Big5Converter.getInstance().encode("\033[24;1H◆ 認證碼錯誤 [按任意鍵繼續]");
        // Split partway through the message, so the watcher must wait for the rest and report the
        // message once, whole.
        screen.pushBytes(b, 0, 14);
        screen.pushBytes(b, 14, b.length - 14);
        assertEquals(List.of("認證碼錯誤"), read);
    }

    @Test
    public void reverseIndexAndOddBig5Bytes() {
        // Z goes on row 1, column 80, and ESC M at the top row scrolls the screen down, moving Z
        // to row 2.
        push("\033[1;80HZ\033M");
        assertEquals("", screen.getLine(0).trim());
        assertEquals("Z", screen.getLine(1).trim());
        // A lead byte without a trail byte is written alone; the next lead byte starts a new char.
        push("\033[3;1H\u00a4\u0085\u0040");
        assertEquals("\u00a4?", screen.getLine(2).trim());
        // A wide char on the last cell.
        push("\033[24;80H\u00a4\u00a4");
        // The pair written on the last cell must still appear on the bottom row's text.
        assertEquals("中", screen.getLine(23).trim());
    }
}
